// Stand-in tool for a message from another phone: hands one SMS to the stand-in SMS carrier
// (org.microemu.cldc.sms.Connection) in the running emulator, as the line "<port> <from> <text>"
// to 127.0.0.1:<standin.sms.port> (default 20176), and prints the carrier's answer (line breaks in
// the text become spaces). Exit status 0 when a connection on that port took it.
// Usage: java -cp target/classes standin.SmsSend <port> <from> <text...>
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

public class SmsSend
{
    public static void main(String[] args) throws IOException
    {
        if (args.length < 3)
        {
            System.err.println("usage: SmsSend <port> <from> <text...>");
            System.exit(2);
        }
        StringBuilder text = new StringBuilder(args[2]);
        for (int i = 3; i < args.length; i++)
        {
            text.append(' ').append(args[i]);
        }
        try (Socket socket = new Socket("127.0.0.1", Integer.getInteger("standin.sms.port", 20176)))
        {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write(args[0] + ' ' + args[1] + ' ' + text.toString().replace('\n', ' ') + '\n');
            out.flush();
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            System.out.println(answer);
            System.exit("delivered".equals(answer) ? 0 : 1);
        }
    }
}
