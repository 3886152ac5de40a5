// A stand-in for the Minecraft server, which can't be had here. Run as the panel runs the real one
// (java -jar server.jar nogui, in servers/NAME), it says it has started, answers each console command
// from standard input with a log line that names it, and exits on "stop".
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MinecraftServer {
    public static void main(String[] args) throws IOException {
        System.out.println("[Server] Started");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String command;
        while ((command = console.readLine()) != null) {
            if (command.trim().equals("stop")) {
                System.out.println("[Server] Stopping the server");
                return;
            }
            // The real server logs no such line for every command.
            System.out.println("[Server] Received command: " + command);
        }
    }
}
