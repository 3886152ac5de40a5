/**
 * Holds one mutable server name that the menu buttons set and the log view reads back.
 */
public class CurrentServerName {
    private String ServerName;
    public String get(){
        return ServerName;
    }
    public void set(String serverName){
        ServerName = serverName;
    }
}
