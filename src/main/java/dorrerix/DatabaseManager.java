package dorrerix;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

/**
 * <p>
 * this is our Database connecter object to be used to execute queries we need
 * it, to store data received easly.
 * </p>
 */

public final class DatabaseManager {
    /** creating the connection Object to our Database. */
    public Connection connection = null;
    /** 1 keeps only the last frame of each equipment, any other value archives every frame. */
    public static int archiveMode = 1;
    /** allow to creating instance of the PrintWer to write queries */
    private PrintWriter failedQueryWriter = null ;
       

	/**
	 * connecting to our database
	 * 
	 * @param affiche to inform user if he is connected
	 */

	public final boolean connect(boolean affiche){
		// connecting to our database by default it will display a a message to determine state of the connection
		if (failedQueryWriter == null) {
			try {
	            File dir = new File("/opt/no-exc-query/");
	            if (!dir.exists()) {
	                dir.mkdirs();
	            }            
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");		
	            String pathName = "/opt/no-exc-query/port-" + Config.serverPort + "-"+sdf.format(new Date(System.currentTimeMillis()))+".sql";
	            failedQueryWriter = new PrintWriter(pathName, "UTF-8");
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		}
		
		
		boolean result = false;
		try {
			Class.forName(Config.dbDriver).newInstance();
			// establishing a connection to our database
			connection = DriverManager.getConnection(Config.dbUrl, Config.dbUser, Config.dbPassword);
			
			if (affiche == true)
				System.out.println("Database connection established");
			result = true;

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Can not connect to database server");
		}
		// return success or not success
		return result;
	}

	/**
	 * Allows to create the table for latest frame and make an action depending on
	 * {@link DatabaseManager#archiveMode}
	 * 
	 * @param Id
	 *            id of the equipment
	 * @param gprmc
	 *            frame gprmc***.
	 */

	public final void upsertLastFrame(String Id, String gprmc) {
	
		
		PreparedStatement stmt = null;
		try {
			if (connection != null) {
				if (connection.isClosed() == true)
					this.connect(false);
			} else {
				this.connect(true);
			}
			if (archiveMode == 1) {

				int result;
				try {
					stmt = connection.prepareStatement(
							"UPDATE " + Config.tableQuoteStart + "list_last" + Config.tableQuoteEnd + " SET last_trame = ? WHERE id_boitier = ?");
					stmt.setString(1, gprmc);
					stmt.setString(2, Id);
					result = stmt.executeUpdate();

					if (result == 1) {

					} else {
						stmt.close();
						stmt = connection.prepareStatement("INSERT INTO " + Config.tableQuoteStart + "list_last" + Config.tableQuoteEnd + " ( id_boitier , last_trame ) VALUES "
								+ " (  ?, ? )");
						stmt.setString(1, Id);
						stmt.setString(2, gprmc);
						stmt.executeUpdate();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				stmt = connection.prepareStatement("INSERT INTO " + Config.tableQuoteStart + "allarchive" + Config.tableQuoteEnd + " ( id_boitier , gprmc ) VALUES (  ?, ? )");
				stmt.setString(1, Id);
				stmt.setString(2, gprmc);
				stmt.executeUpdate();

			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Insert frame into equipment where Name is the value of Id
	 * 
	 * 
	 * @param Id
	 *            Id of the equipment to be inserted
	 * @param gprmc
	 *            Frame to inserted
	 * 
	 */
	public final void insertFrame(String Id, String gprmc) {
		
		if (Id.equals("834952")) {
			 if (gprmc.contains("28CCC349F6AF3C54")) {
				 gprmc = gprmc.replace("28CCC349F6AF3C54", "2849FF79E37E2DC5") ;
			 }
		}

		PreparedStatement stmt = null;
		// textual form of the query, kept for the failed query file
		String req=	"INSERT INTO " + quoteTable(Id) + " ( gprmc ) VALUES ( '" + gprmc.replace("\\", "\\\\").replace("'", "''") + "' );";
		
		try { 
			if (connection != null) {
				if (connection.isClosed() == true)
					this.connect(false);
			} else {
				this.connect(true);
			}
			stmt = connection.prepareStatement("INSERT INTO " + quoteTable(Id) + " ( gprmc ) VALUES ( ? );");
			try {
				stmt.setString(1, gprmc);
				stmt.executeUpdate();
			} catch (Exception e) {
				try {
					failedQueryWriter.println(req);
					failedQueryWriter.flush() ;
				}catch (Exception ee) {}
			}

		} catch (Exception e) {
			try {
				failedQueryWriter.println(req);
				failedQueryWriter.flush() ;
			}catch (Exception ee) {}
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}

	}

	/**
	 * creating table for equipment with id in database
	 * 
	 * @param Id
	 *            id of the equipment you want to create it table
	 */
	public final void createTable(String Id) {
		// to create a Table for an equipement
		Statement stmt = null;
		String req= "CREATE TABLE if not exists `" + Id.replace("`", "``") + "` (\n" + "  `id` int(20) NOT NULL AUTO_INCREMENT,\n"
				+ "  `gprmc` varchar(200) DEFAULT NULL,\n"
				+ "  `servertime` timestamp default current_timestamp(),\n" + "  PRIMARY KEY (`id`)\n"
				+ ") ENGINE=InnoDB DEFAULT CHARSET=latin1;";
		
		try {
			if (connection != null) {
				if (connection.isClosed() == true)
					this.connect(false);
			} else {
				this.connect(true);
			}
			stmt = connection.createStatement();
			try {

				stmt.executeUpdate(req);
			} catch (Exception e) {
				try {
					failedQueryWriter.println(req);
					failedQueryWriter.flush() ;
				}catch (Exception ee) {}
			}
		} catch (Exception e) {
			try {
				failedQueryWriter.println(req);
				failedQueryWriter.flush() ;
			}catch (Exception ee) {}
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * quotes a table name, doubling any closing quote char inside it
	 * 
	 * @param name
	 *            table name to quote
	 */
	private static String quoteTable(String name) {
		String end = Config.tableQuoteEnd;
		if (end == null || end.isEmpty()) {
			return Config.tableQuoteStart + name + Config.tableQuoteEnd;
		}
		return Config.tableQuoteStart + name.replace(end, end + end) + end;
	}

	/**
	 * execute any query in database
	 * 
	 * @param req
	 *            quary to be executed
	 */
	public final void execute(String req) {
		Statement stmt = null;

		try {
			if (connection != null) {
				if (connection.isClosed() == true)
					this.connect(false);
			} else {
				this.connect(true);
			}
			stmt = connection.createStatement();
			try {
				stmt.executeUpdate(req);

			} catch (Exception e) {
                try {
                	failedQueryWriter.println(req);
                    failedQueryWriter.flush() ;
				}catch (Exception ee) {}
			}

		} catch (Exception e) {
			try {
				failedQueryWriter.println(req);
                failedQueryWriter.flush() ;
			}catch (Exception ee) {}
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}

	}

	/**
	 * Selects output for an equipement.
	 * 
	 * @param Id
	 *            represents the id of the equipement
	 * @param out
	 *            is the socket out where the data is sent
	 */
	public final void readOutput(String Id, PrintWriter out) {
		// prepare the result of the out if there is
		PreparedStatement stmt = null;
		try {
			if (connection != null) {
				if (connection.isClosed() == true)
					this.connect(false);
			} else {
				this.connect(true);
			}
			ResultSet rs;
			if (archiveMode == 1) {

				stmt = connection.prepareStatement("SELECT * FROM " + Config.tableQuoteStart + "out" + Config.tableQuoteEnd + " WHERE id_boitier = ?");
			} else {
				stmt = connection.prepareStatement("SELECT * FROM " + Config.tableQuoteStart + "out" + Config.tableQuoteEnd + " where id_boitier = ?");
			}
			stmt.setString(1, Id);
			rs = stmt.executeQuery();

			rs.getMetaData();

			if (rs.next())
				out.println(rs.getString("id") + ":" + rs.getString("out"));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Sends the buffered commands of an equipement, then deletes them.
	 * 
	 * @param Id
	 *            represent the id of the equipement
	 * @param out
	 *            is the socket out where the data is sent
	 */
	public final void drainCommands(String Id, PrintWriter out) {
		// prepare the result of the out if there is
		PreparedStatement stmt = null;
		try {
			if (connection != null) {
				if (connection.isClosed() == true)
					this.connect(false);
			} else {
				this.connect(true);
			}
			stmt = connection.prepareStatement("SELECT * FROM " + Config.tableQuoteStart + "outbuffred" + Config.tableQuoteEnd + " where id_boitier = ?");
			System.out.println("Looking for cmd for :" + Id);
			stmt.setString(1, Id);
			ResultSet rs = stmt.executeQuery();
			rs.getMetaData();
			if (!rs.next())
				return;

			String[] commands = rs.getString("out").split("\\|");

			for (int i = 0; i < commands.length; i++) {
				if (commands[i].startsWith("+IPD")) {
					out.println(commands[i] + "|");
				} else {
					out.println(rs.getString("id") + ":" + commands[i] + "|");
				}
			}

			stmt.close();
			stmt = connection.prepareStatement("DELETE FROM " + Config.tableQuoteStart + "outbuffred" + Config.tableQuoteEnd + " where id_boitier = ?");
			stmt.setString(1, Id);
			stmt.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
		}
	}
}
