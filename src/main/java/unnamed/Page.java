package unnamed;

/***
 * Page that represents a screen
 */
public abstract class Page {
    public MainMidlet navigator;
    /**
     * Subclasses build the screen in load and supply its service URL.
     */
    public abstract void load();
    public abstract String getServiceUrl() throws Exception;
}
