package dorrerix;

/**
 * <p>
 * this class is an Array of static values that we used as a configuration for
 * our server
 * </p>
 */

public final class Config {
	
	/**
	   * @param dbUser : user of database option (default : tracking)
	   * @param dbPassword : password of database option
	   * @param serverPort : port of the server to listen (default : 30030)
	   * @param clients : maximum clients handled by server as the same time (default : 5000)
	   * @param mode1Prefix : pattern to select mode1
	   * @param mode2Prefix : pattern to select mode2
	   * @param normalTimeout : timeout of the socket connection (default : 60 000)
	   * @param mode2Timeout : timeout of the socket connection mode2 (default 9 000 000)
	   * @param configPath : path to server configuration file
	   * @param debug :  mode displaying info or not (default : true)
	   * @param tableQuoteStart : Quote char befor table name (default : ` )
	   * @param tableQuoteEnd : Quote char after table name (default : ` )
	   * @param apiKey : API key
	   * @param apiKey2 : second API key
	   * @param appendIdResponse : to indicate if we should append Id for response (default: false)
	   */
        
        public static String dbDriver = "com.mysql.jdbc.Driver";
	public static String dbUrl = "jdbc:mysql://127.0.0.1:3306/raw";
	public static String dbUser = "tracking";
	public static String dbPassword = "<db-password>";
	public static int serverPort = 30030;
	public static ClientWorker[] clients = new ClientWorker[5000];
	public static String mode1Prefix;
	public static String mode2Prefix;
	public static int normalTimeout = 60000;
	public static int mode2Timeout = 9000000;
	public static String configPath = "./server.conf";
	public static boolean debug = true;
	public static String tableQuoteStart = "`";
	public static String tableQuoteEnd = "`";
	public static String apiKey = "APIKEY=123456789";
	public static String apiKey2 = "APIKEY=123456789";
	public static boolean appendIdResponse = false;
	
	
	public static String kafkaUrl ;
	
	/**
	 * MQTT params
	 */
	public static String mqttBroker = "tcp://127.0.0.1:1883";
    public static String mqttUser   = "alpha";
    public static String mqttPass	= "<mqtt-password>";
    public static String mqttTopic	= "/TRACKING/FRAME" ;
    public static boolean mqttEnabled = false;
    public static String mqttClientId = "DEBUG_TRACKING@LOCALHOST", txTag = "TX" ;
}
