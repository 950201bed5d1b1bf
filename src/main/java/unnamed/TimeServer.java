/*
 * Reads the current time from a network daytime service and falls back to the local clock.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeServer {

    /**
     * calendar string format for network time service.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzzz", Locale.ENGLISH);


    public static long getNetworkTime() {
        Socket socket;
        BufferedReader reader;
        String time;

        try {
            // Port 13 is the daytime protocol: the server sends one text line, which is read here.
            // Any failure, including a line that does not match timeFormat, returns
            // System.currentTimeMillis(), so callers cannot tell the two sources apart.
            socket = new Socket("ptbtime1.ptb.de", 13);
            time = (reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))).readLine();

            reader.close();
            socket.close();

            return timeFormat.parse(time).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

}
