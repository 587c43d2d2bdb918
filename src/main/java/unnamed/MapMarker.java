/*
 * Represents a labelled point on the map: it draws the point and its label on the map canvas and
 * runs the point's details, phone and SMS screens. initItems builds the shared rows and forms
 * once, and loadMarkers loads the font and icon strips. Both must run before any marker is built,
 * because the constructor copies the static items and reads the icon grid and the font. The map
 * canvas calls drawMarker for each marker and passes a flag from one call to the next, so label
 * modes can limit labels to one. The detail rows are static, so refreshItems rewrites them for
 * whichever marker is shown.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MapMarker extends CommandSet implements TrackingUrls, CommandListener
{
    public static Form detailForm;
    public static StringItem latItem;
    public static StringItem lngItem;
    public static StringItem nameItem;
    public static StringItem distanceItem;
    public static StringItem headingItem;
    public static StringItem addressItem;
    public static StringItem phoneItem;
    public static StringItem descriptionItem;
    public static StringItem infoItem;
    public static StringItem detailsItem;
    public static StringItem areaItem;
    public static StringItem userItem;
    public static StringItem speedItem;
    public static StringItem courseItem;
    public static StringItem altitudeItem;
    public static StringItem updatedItem;
    public static StringItem nacItem;
    public static StringItem statusItem;
    /**
     * Label modes 1 and 3 always draw this marker's label, and mode 2 accepts it when no label has
     * been drawn yet. It is set by openMap on extended markers and by the mark command.
     */
    public static MapMarker selected;
    public static Form phoneForm;
    private static TextField phoneField;
    private static Form smsForm;
    private static TextField smsBodyField;
    private static TextField smsNumberField;
    private static boolean initialized = false;

    public int kind;
    public String label;
    /**
     * Always equal to label after wrapLabel; it is drawn as is when the label fits on one line.
     */
    private String shortLabel;
    /**
     * At most two wrapped lines; null until a non-empty label has been wrapped.
     */
    private String[] labelLines;
    /**
     * Screen width at the last wrap; drawMarker wraps again whenever the current screen width
     * differs.
     */
    private int layoutWidth;
    public GeoPoint point;
    /**
     * Cached projection of point, tagged with the zoom and index it was made for.
     */
    public TileCoords screenPos;
    public Item[] infoItems;
    public Command[] commands;
    public boolean extended;
    /**
     * Packed icon index: the bits above the low four choose the strip and the low four bits the
     * picture in it, so 18 means strip 1, picture 2; -1 means no icon.
     */
    public int markerIndex;
    public Image markerImage;
    public int markerWidth;
    public int markerHeight;
    /**
     * The icon pixel that sits on the point: horizontally centred, and vertically the bottom row
     * for strip 0 or the middle row for other strips.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Half the label box width; it stays 0 until a label has been wrapped, and then drawMarker
     * skips the label.
     */
    private int bubbleWidth;
    /**
     * Label box height plus the icon height and the gap below the box, measured upwards from the
     * point.
     */
    private int bubbleHeight;
    private static Font labelFont;
    private static int fontHeight;
    private static Image[] markerIcons;
    private static Image[][] markerIconGrid;
    private static final int[] markerSizes = { 7, 6, 4 }; // How many marker images each strip holds
    public static MapMarker nearestItem; // First marker found close to the view center
    public static MapMarker lastItem;

    public static final void initItems ()
    {
        // Later calls keep the existing objects, so rows already copied into marker arrays stay
        // the ones that get updated.
        if (initialized)
        {
            return;
        }

        latItem = new StringItem(Messages.getMessage(18), "");
        lngItem = new StringItem(Messages.getMessage(19), "");
        nameItem = new StringItem(Messages.getMessage(278), "");
        distanceItem = new StringItem(Messages.getMessage(429), "");
        headingItem = new StringItem(Messages.getMessage(430), "");
        addressItem = new StringItem(Messages.getMessage(279), "");
        phoneItem = new StringItem(Messages.getMessage(280), "");
        descriptionItem = new StringItem(Messages.getMessage(281), "");
        infoItem = new StringItem(Messages.getMessage(282), "");
        detailsItem = new StringItem(Messages.getMessage(283), "");
        areaItem = new StringItem(Messages.getMessage(284), "");
        userItem = new StringItem(Messages.getMessage(297), "");
        speedItem = new StringItem(Messages.getMessage(412), "");
        courseItem = new StringItem(Messages.getMessage(413), "");
        altitudeItem = new StringItem(Messages.getMessage(414), "");
        updatedItem = new StringItem(Messages.getMessage(415), "");
        nacItem = new StringItem(Messages.getMessage(115) + ':', "");
        statusItem = new StringItem(Messages.getMessage(444), "");
        phoneForm = new Form(Messages.getMessage(285));
        phoneField = new TextField(Messages.getMessage(286), "", 30, TextField.PHONENUMBER);
        phoneForm.append(phoneField);
        phoneForm.addCommand(callCommand);
        phoneForm.addCommand(cancelCommand);
        smsForm = new Form(Messages.getMessage(489));
        smsNumberField = new TextField(Messages.getMessage(490), "", 30, TextField.PHONENUMBER);
        smsBodyField = new TextField(Messages.getMessage(278), "", 100, TextField.ANY);
        smsForm.append(smsNumberField);
        smsForm.append(smsBodyField);
        smsForm.addCommand(sendCommand);

        // The contacts action is added only when SettingsManager.hasPim is set, since it opens the
        // contact picker.
        if (SettingsManager.hasPim)
        {
            smsForm.addCommand(contactsCommand);
        }

        smsForm.addCommand(cancelCommand);
        initialized = true;
    }

    public static final void loadMarkers() throws IOException
    {
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, SettingsManager.fontSize());
        fontHeight = labelFont.getHeight();
        markerIcons = new Image[markerSizes.length]; // whole strip images
        markerIconGrid = new Image[markerSizes.length][]; // single markers cut from the strips

        for (int i = 0; i < markerSizes.length; ++i)
        {
            // Strip i comes from markers(i+1).png and is cut into markerSizes[i] pictures; a strip
            // that cannot be loaded throws IOException out of this method.
            markerIcons[i] = Image.createImage("/res/images/markers" + (i + 1) + ".png");
            markerIconGrid[i] = new Image[markerSizes[i]];

            for (int j = 0; j < markerSizes[i]; ++j)
            {
                markerIconGrid[i][j] = StringUtil2.sliceImage(markerIcons[i], markerSizes[i], j);
            }
        }
    }

    public MapMarker(int kind, String label, int index)
    {
        this(kind, label, index, false);
    }

    /**
     * Constructor for marker point object
     * @param kind Marker kind
     * @param label Marker label
     * @param imageIndex Used image number, -1 for none
     * @param extended Whether the marker offers the mark command
     */
    public MapMarker (int  kind, String label, int imageIndex, boolean extended)
    {
        this.kind = kind;
        this.markerIndex = imageIndex;
        this.extended = extended;
        // These are the shared static items, so initItems must have run first or the rows are
        // null.
        this.infoItems = new Item[] { nameItem, latItem, lngItem };

        if (extended)
        {
            this.commands = new Command[] { CommandSet.backCommand, CommandSet.markCommand, CommandSet.showOnMapCommand, CommandSet.saveWaypointCommand, CommandSet.removeWaypointCommand, CommandSet.sendBySmsCommand };
        }
        else
        {
            this.commands = new Command[] { CommandSet.backCommand, CommandSet.showOnMapCommand, CommandSet.saveWaypointCommand, CommandSet.removeWaypointCommand, CommandSet.sendBySmsCommand };
        }

        if (imageIndex != -1)
        {
            // Unpacks the index, for example 0x12 picks strip 1, picture 2; loadMarkers must
            // already have filled the grid.
            this.markerImage = markerIconGrid[imageIndex >> 4][imageIndex & 15];
            this.markerWidth = this.markerImage.getWidth();
            this.markerHeight = this.markerImage.getHeight();
            this.anchorX = this.markerWidth >> 1;
            // A 20-pixel-high icon gets anchorY 19 in strip 0 and 10 in any other strip.
            this.anchorY = imageIndex >> 4 == 0 ? this.markerHeight - 1 : this.markerHeight >> 1;
        }

        this.wrapLabel(label);
    }

    public final void wrapLabel (String  source)
    {
        this.label = source;
        this.shortLabel = source;

        // A null label stops here, before layoutWidth and the line layout are touched.
        if (source == null)
        {
            return;
        }

        // Recorded before wrapping so drawMarker can tell when the screen width has changed since
        // this layout.
        this.layoutWidth = SettingsManager.screenWidth;
        String[] lines;

        // First tries three quarters of the screen, for example 180 pixels on a 240-pixel screen;
        // an empty result keeps the previous layout.
        if ((lines = StringUtil2.wrapText(source, labelFont, 3 * (SettingsManager.screenWidth >> 2), 0)).length == 0)
        {
            return;
        }

        if (lines.length <= 2)
        {
            this.labelLines = lines;
        }
        else
        {
            String[] wideLines;

            // Over two lines: wraps again at nearly full width (236 on a 240-pixel screen) and
            // keeps at most the first two lines, dropping the rest of the text.
            if ((wideLines = StringUtil2.wrapText(source, labelFont, SettingsManager.screenWidth - 4, 0)).length <= 2)
            {
                this.labelLines = wideLines;
            }
            else
            {
                this.labelLines = new String[2];
                this.labelLines[0] = wideLines[0];
                this.labelLines[1] = wideLines[1];
            }
        }

        this.bubbleWidth = 0;

        for (int i = 0; i < this.labelLines.length; ++i)
        {
            int halfWidth;

            if (this.bubbleWidth < (halfWidth = (labelFont.stringWidth(this.labelLines[i]) >> 1) + 2))
            {
                this.bubbleWidth = halfWidth;
            }
        }

        // An icon 20 high with a font 14 high and two lines gives 20 + 6 + 28 = 54.
        this.bubbleHeight = this.markerHeight + 6 + fontHeight * this.labelLines.length;
    }

    /**
     * Recomputes the projected marker position when the view's zoom or index changed
     * @param zoom Current zoom
     * @param index Current view index
     */
    public void updateScreenPos (int zoom, int index)
    {
        // Projects only when nothing is cached or the zoom or view index has changed, so repeated
        // paints at the same zoom reuse the cached position.
        if (this.screenPos == null || this.screenPos.zoom != zoom || this.screenPos.index != index)
        {
            this.screenPos = GeoPoint.toTile(this.point, zoom, index);
        }
    }

    public void refreshItems ()
    {
        // Refills the shared detailForm with this marker's title, rows and commands and makes this
        // marker its listener; subclasses call this first and then fill their extra rows.
        detailForm = StringUtil2.createForm(detailForm, this.label, this.infoItems, this.commands, this);
        nameItem.setText(this.label);
        // Latitude is point.y and longitude point.x; without a point, each of these rows shows the
        // placeholder message in parentheses.
        latItem.setText(this.point == null ? '(' + Messages.getMessage(230) + ')' : StringUtil2.formatCoord(this.point.y, true, true));
        lngItem.setText(this.point == null ? '(' + Messages.getMessage(230) + ')' : StringUtil2.formatCoord(this.point.x, false, true));
        nacItem.setText(this.point == null ? '(' + Messages.getMessage(230) + ')' : PositionCodec.encodePosition(this.point));
    }

    public final void openMap()
    {
        // Only extended markers become the selected marker, which the label modes favour when
        // drawing.
        if (this.extended)
        {
            selected = this;
        }

        PlaceListScreen.appController.mapScreen.moveTo(this.point, true, true);
        PlaceListScreen.appController.showMainScreen();
    }

    public final void updateDistance ()
    {
        // The placeholder stays in place when the marker has no position yet, there is no GPS source
        // or no fix, and in the heading row also when the marker is at my position.
        String text = '(' + Messages.getMessage(230) + ')';
        headingItem.setText(text);
        GeoPoint current;

        if (this.point != null && PlaceListScreen.appController.gpsMenu != null && (current = PlaceListScreen.appController.gpsMenu.getCurrentLocation()) != null)
        {
            long distance;

            // With CLDC 1.1 floating point the distance is computed here; otherwise
            // GeoMath.distanceBetween supplies it.
            if (SettingsManager.hasCldc11)
            {
                // Haversine formula, result in millimetres
                double lat1 = Math.toRadians(this.point.y / 1E06);
                // Coordinates are stored in millionths of a degree, hence the division by 1E06.
                double lat2 = Math.toRadians(current.y / 1E06);
                double halfDLat = (lat2 - lat1) / 2.0;
                // The longitude difference is still in millionths here, so dividing by 2E06 both
                // scales it to degrees and halves it.
                double halfDLon = Math.toRadians(current.x - this.point.x) / 2E06;
                double sinLat = Math.sin(halfDLat);
                double sinLon = Math.sin(halfDLon);
                double root = Math.sqrt(sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon);
                double angle;

                // asin is computed as atan(r / sqrt(1 - r²)), which divides by zero at exactly ±1,
                // so those two ends return ±π/2 directly.
                if (root < -1.0 || root > 1.0)
                {
                    angle = Double.NaN;
                }
                else if (root == -1.0)
                {
                    angle = -1.5707963267948966;
                }
                else if (root == 1.0)
                {
                    angle = 1.5707963267948966;
                }
                else
                {
                    // asin via atan
                    angle = MathUtil.atan(root / Math.sqrt(1.0 - root * root));
                }

                // Truncated to a long: an angle of 1e-6 becomes 12734, which the metre branch
                // below passes on as 127 with one decimal place.
                long scaled = (long)(1.2734908E07 * angle * 1000.0);

                if (!SettingsManager.metric)
                {
                    // Dividing by 0.3048 turns the value into thousandths of a foot, the unit the
                    // imperial thresholds below assume.
                    scaled = (long)(scaled / 0.3048);
                }

                distance = scaled;
            }
            else
            {
                distance = GeoMath.distanceBetween(this.point, current);
            }

            // Heading from my position along the rhumb line, straight on the Mercator map: the
            // world-pixel offsets east (dx) and north (dy) give degrees clockwise from north.
            TileCoords from = GeoPoint.toTile(current, 0, 0);
            TileCoords to = GeoPoint.toTile(this.point, 0, 0);
            long dx = to.tileX - from.tileX, dy = from.tileY - to.tileY;

            if (dx != 0 || dy != 0)
            {
                // atan(dx/dy) is taken in thousandths of a degree, plus 180000 when the target
                // lies south; a dy of 0 means due east or due west. For dx 10 and dy -10, atan(-1)
                // gives -45000, and adding 180000 gives 135000.
                long heading = dy == 0 ? (dx < 0 ? 270000 : 90000) : Decimal.toDegrees(Decimal.atan(new Decimal(dx).divideByLong(dy))).multiplyByLong(1000).toLong() + (dy < 0 ? 180000 : 0);
                // Adding 360000 before the modulo moves negative results into 0 to 359999, so dx
                // -10 and dy 10 give -45000, shown as 315000.
                headingItem.setText(StringUtil2.formatHeading((int)((heading + 360000) % 360000)));
            }

            // Below 1000 the value is shown in centimetres and below 1000000 in metres, otherwise
            // in kilometres; 2500000 goes to the kilometre branch as 25 with one decimal place,
            // that is 2.5 km.
            if (SettingsManager.metric)
            {
                if (distance < 1000L)
                {
                    text = StringUtil2.formatFixed(distance, 1) + " cm";
                }
                else if (distance < 1000000L)
                {
                    text = StringUtil2.formatFixed(distance / 100L, 1) + " m";
                }
                else
                {
                    text = StringUtil2.formatFixed(distance / 100000L, 1) + " km";
                }
            }
            else if (distance < 1000L)
            {
                text = StringUtil2.formatFixed(12L * distance / 100L, 1) + " in";
            }
            else if (distance < 5280000L)
            {
                text = StringUtil2.formatFixed(distance / 100L, 1) + " ft";
            }
            else
            {
                text = StringUtil2.formatFixed(distance / 528000L, 1) + " mi";
            }
        }

        distanceItem.setText(text);
    }

    public final void showPhoneForm ( String number)
    {
        // Empty numbers and the literal text null are ignored, so no form opens for a missing
        // phone value.
        if (number == null || number.trim().length() == 0 || number.equals("null"))
        {
            return;
        }

        phoneField.setString(StringUtil2.normalizePhone(number.trim()));
        // This marker becomes the form's listener, so cancel returns through commandAction.
        phoneForm.setCommandListener(this);
        PlaceListScreen.appController.pushScreen(phoneForm);
    }

    public static void dial ()
    {
        String number = StringUtil2.normalizePhone(phoneField.getString());
        boolean mustExit = false;

        try
        {
            // platformRequest returns true when the MIDlet must exit before the call can proceed;
            // a thrown exception leaves the flag false, so the app goes back instead.
            mustExit = PlaceListScreen.appController.midlet.platformRequest("tel:" + number);
        }
        catch (Exception e)
        {
            Logger.logException(e, false, "Platform request exception");
        }

        if (mustExit)
        {
            PlaceListScreen.appController.exit(true);
        }
        else
        {
            PlaceListScreen.appController.goBack();
        }
    }

    public final void refreshAndShow ()
    {
        // The shared form must be refilled for this marker before it is pushed.
        this.refreshItems();
        PlaceListScreen.appController.pushScreen(detailForm);
    }

    public void saveWaypoint()
    {
        // Route entries are given as the label plus the text form of the point, and removeWaypoint
        // passes the same pair.
        SettingsManager.routeStore.add(this.label, GeoPoint.toText(this.point));
    }

    public void removeWaypoint()
    {
        SettingsManager.routeStore.remove(this.label, GeoPoint.toText(this.point));
    }

    public final void showSmsForm()
    {
        // Only the body is prefilled; the shared number field keeps whatever was typed last.
        smsBodyField.setString(this.label);
        smsForm.setCommandListener(this);
        PlaceListScreen.appController.pushScreen(smsForm);
    }

    public void commandAction ( Command  command, Displayable  displayable)
    {
        if (command == showOnMapCommand)
        {
            this.openMap();
        }
        else if (command == markCommand)
        {
            selected = this;
            PlaceListScreen.appController.showMainScreen();
        }
        else if (command == saveWaypointCommand)
        {
            this.saveWaypoint();
        }
        else if (command == removeWaypointCommand)
        {
            this.removeWaypoint();
        }
        else if (command == sendBySmsCommand)
        {
            this.showSmsForm();
        }
        else if (command == sendCommand)
        {
            PlaceListScreen.showMessage(this, Messages.getMessage(277), Messages.getMessage(488));
            String body = smsBodyField.getString();
            // Latitude and longitude, both in millionths of a degree, are formatted to six
            // decimals; the body becomes a third part only when it is not empty.
            String[] parts = new String[body.length() > 0 ? 3 : 2];
            parts[0] = StringUtil2.formatFixed(this.point.y, 6);
            parts[1] = StringUtil2.formatFixed(this.point.x, 6);

            if (parts.length > 2)
            {
                parts[2] = body;
            }

            try
            {
                // The sender is loaded by name, so a missing class or a failed setup ends in the
                // catch and is only logged; on success it is posted to the task runner rather than
                // run here.
                FormCallback sender = (FormCallback)Class.forName("unnamed.SmsSender").newInstance();
                sender.handle(PlaceListScreen.appController, SettingsManager.smsConfig, smsNumberField.getString(), parts, smsNumberField, smsForm);
                SettingsManager.taskRunner.post(sender);
            }
            catch (Exception e)
            {
                Logger.logException(e, false, "Error sending SMS.");
            }
        }
        else if (command == contactsCommand)
        {
            // The picker writes the chosen contact's number into the SMS number field.
            PlaceListScreen.appController.contactPicker.showPicker(smsNumberField, Messages.getMessage(79));
        }
        else if (command == backCommand || command == cancelCommand)
        {
            PlaceListScreen.appController.goBack();
        }
    }

    /**
     * Paint marker on map canvas
     * @param g Graphics context
     * @param view Current map view
     * @param labelDrawn Whether a label has already been drawn
     * @return Whether a label has been drawn
     */
    public boolean drawMarker (Graphics g,  TileCoords view, boolean labelDrawn)
    {
        this.updateScreenPos(view.zoom, view.index);
        GeoPoint pos = view.pixelOffsetTo(this.screenPos);

        if (this.markerIndex >= 0)
        {
            // Anchored at its top left, so the offsets place the icon's anchor on the point.
            g.drawImage(markerIconGrid[this.markerIndex >> 4][this.markerIndex & 15], pos.x - this.anchorX, pos.y - this.anchorY, Graphics.TOP | Graphics.LEFT);
        }

        // Nearness is measured from the icon's vertical middle rather than its anchor; a 20-pixel
        // strip-0 icon with anchor 19 shifts by 9.
        int centerOffset = this.anchorY - (this.markerHeight >> 1);
        // Squared pixel distance from the view centre, computed in long so that squaring large
        // offsets cannot overflow an int.
        long squared = (long)(view.tileX - this.screenPos.tileX) * (long)(view.tileX - this.screenPos.tileX) + (long)(view.tileY - this.screenPos.tileY + centerOffset) * (long)(view.tileY - this.screenPos.tileY + centerOffset);
        int distance;

        if (SettingsManager.hasCldc11)
        {
            distance = (int)Math.sqrt((double)squared);
        }
        else
        {
            distance = GeoMath.sqrtInt(squared);
        }

        // Offsets of 9 and 12 give exactly 15, which does not count as near.
        boolean near = distance < 15;

        // Only the first near marker of a pass is recorded, since the field is set only while it
        // is null.
        if (near && nearestItem == null)
        {
            nearestItem = this;
        }

        // Mode 4 labels every marker, mode 3 the selected one and the first near one, and mode 1
        // only the selected one; the labelDrawn flag passed between markers limits mode 3 to one
        // near label.
        if (SettingsManager.labelMode == 4 || SettingsManager.labelMode == 3 && (this == selected || !labelDrawn && near) || SettingsManager.labelMode == 1 && this == selected)
        {
            if (this.layoutWidth != SettingsManager.screenWidth)
            {
                this.wrapLabel(this.label);
            }

            if (this.bubbleWidth == 0)
            {
                return labelDrawn;
            }

            // The box is twice bubbleWidth wide, centred on the point, and ends markerHeight + 2
            // pixels above it; with bubbleHeight 54 and an icon 20 high it is 32 high.
            int left = pos.x - this.bubbleWidth;
            int top = pos.y - this.bubbleHeight;
            int width = this.bubbleWidth << 1;
            int height = this.bubbleHeight - this.markerHeight - 2;
            g.setColor(16777215);
            g.fillRect(left, top, width + 2, height);
            g.setColor(0);
            g.drawRect(left, top, width + 1, height - 1);
            g.setFont(labelFont);

            // Multi-line labels are centred line by line; a single line starts 2 pixels in, which
            // is the margin the +2 in bubbleWidth leaves.
            if (this.labelLines.length != 1)
            {
                for (int line = 0; line < this.labelLines.length; ++line)
                {
                    int halfWidth = labelFont.stringWidth(this.labelLines[line]) >> 1;
                    g.drawString(this.labelLines[line], pos.x - halfWidth, top + 2 + line * fontHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                g.drawString(this.shortLabel, left + 2, top + 2, Graphics.TOP | Graphics.LEFT);
            }

            return true;
        }
        else if (SettingsManager.labelMode == 2 && !labelDrawn && (this == selected || near))
        {
            if (this.layoutWidth != SettingsManager.screenWidth)
            {
                this.wrapLabel(this.label);
            }

            if (this.bubbleWidth == 0)
            {
                return labelDrawn;
            }

            // The band is as high as the text lines alone, that is bubbleHeight minus the icon and
            // the 6-pixel margin.
            int height = this.bubbleHeight - this.markerHeight - 6;
            int top = SettingsManager.screenHeight - height;
            g.setColor(16776908);
            g.fillRect(0, top, SettingsManager.screenWidth, height);
            g.setFont(labelFont);
            g.setColor(0);

            for (int line = 0; line < this.labelLines.length; ++line)
            {
                int halfWidth = labelFont.stringWidth(this.labelLines[line]) >> 1;
                g.drawString(this.labelLines[line], SettingsManager.centerX - halfWidth, top + line * fontHeight, Graphics.TOP | Graphics.LEFT);
            }

            return true;
        }
        else
        {
            return labelDrawn;
        }
    }

    public static Image getIcon ( int  index)
    {
        // Uses the same packing as markerIndex: high bits choose the strip, low four bits the
        // picture.
        return markerIconGrid[index >> 4][index & 15];
    }

    public boolean isTouching(TileCoords view)
    {
        this.updateScreenPos(view.zoom, view.index);
        // True when the point lies within centerX of the view centre horizontally and within
        // centerY vertically, with the lower edges included and the upper edges excluded.
        return this.screenPos.tileX >= view.tileX - SettingsManager.centerX && this.screenPos.tileX < view.tileX + SettingsManager.centerX && this.screenPos.tileY >= view.tileY - SettingsManager.centerY && this.screenPos.tileY < view.tileY + SettingsManager.centerY;
    }
}
