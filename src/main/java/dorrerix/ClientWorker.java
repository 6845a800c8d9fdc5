/*
 * Serves one socket connection on its own thread. run reads text lines, processLine sorts each by
 * prefix, stores frames and side data through Main.database, and answers or forwards commands; run
 * then writes any queued output and an acknowledgement back. decodeFrame rebuilds the compact $G
 * position formats as one or more $GPRMC-style sentences and keeps dateCode between frames, so a
 * frame without its own date reuses the last one seen. Workers reach each other through the shared
 * Config.clients array, which disconnectClient, findClientIndex and the broadcast code scan. The
 * authenticated flag decides whether the device id is read from each line or taken from clientId.
 */
package dorrerix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.StringTokenizer;

public class ClientWorker extends Thread implements Runnable {

    private EmptyHolder pendingTask = null;
    private boolean bypass = false;

    private boolean firstLine = true;
    private int counter = 0;
    private int state = 1;

    private int index = 0;
    public Socket socket;
    boolean running = true;
    /**
     * Set at construction and refreshed for every line read, including lines the txTag filter
     * rejects.
     */
    long lastActivity;
    /**
     * Stays "-1" until the first processLine call returns without throwing; run reassigns it from
     * the return value on every processed line.
     */
    private String clientId = "-1";
    /**
     * Becomes 2 after the first line that processLine handles without an exception, and never goes
     * back.
     */
    public int stage = 1;
    private int keepAlive;
    /**
     * Millisecond time of the next hourly time frame; -1 means none is scheduled, and an AA07/T007
     * line starts the schedule.
     */
    private long nextPingTime = -1;

    private BufferedReader reader = null;
    private PrintWriter writer = null;
    /**
     * While false, each line begins with the device id and a space, which processLine strips off;
     * once a login line sets it, the whole line is the payload and clientId is the id.
     */
    private boolean authenticated = false;
    /**
     * Six-character date from the last $G frame that carried one; frames without a date reuse it.
     * The starting placeholder fails the six-digit test in decodeFrame, so no rollover shift
     * happens before a real date arrives.
     */
    private String dateCode = "XXXXXX";
    /**
     * Set by $GCONNECT3; run then answers every acknowledged line with "!" instead of the reply
     * that matches its prefix.
     */
    private boolean sendOnly = false;

    private boolean percentMode = false;
    private boolean altMode = false;

    private long startTime = 0;
    private long endTime = 0;
    private long elapsed = 0;

    private int seconds = 0;
    private boolean lastFlag = false;
    /**
     * processLine sets this before each sendFrame call, so sendFrame always works on the frame
     * just handled.
     */
    private String currentFrame = null;
    /**
     * Holds the pending argument of the previous sendFrame call; sendFrame stores and publishes
     * only when this is already true.
     */
    private boolean sending = false;

    /**
     * Recomputed by the $GT, $GZ, $GG, $GJ, $GM, $GU and $GK branches of decodeFrame and used to
     * write A or V as the status field.
     */
    private boolean validFix = true;

    /**
     * Counts consecutive decoded frames that failed isValidRecord; a passing frame sets it back to
     * 0, and run turns each count above 3 into one resetCount step.
     */
    private Integer invalidCount = 0;
    private Integer resetCount = 0;

    /**
     * Only records the socket and the start time; the streams are opened later in run, on the
     * worker's own thread. Each construction, including the one in main, raises the shared
     * ListenerThread.connectionCount that findClientIndex uses as its scan bound.
     */
    ClientWorker(Socket client) {
        socket = client;
        lastActivity = System.currentTimeMillis();
        ListenerThread.connectionCount++;
    }

    /**
     * Peer address plus the connection start in millis, used only as a tag in log lines.
     */
    private String remoteInfo = "?";
    /**
     * Set once the first readLine in run has returned, whether with a line or with end of stream.
     */
    boolean greeted = false;

    /**
     * Handles one line per loop pass until the peer closes the stream or an error occurs: each
     * line is filtered, logged, counted, parsed by processLine and, for the acknowledged prefixes,
     * answered. The first read happens before the loop so that greeted can be set after it.
     */
    @Override
    public void run() {
        remoteInfo = socket.getInetAddress() + " " + System.currentTimeMillis();
        System.out.println("connect from : " + remoteInfo);
        try {
            // get in and out streams
            reader = new BufferedReader(new InputStreamReader(socket
                    .getInputStream()));
            // With autoflush on, println flushes the stream, so each reply line goes out as soon
            // as it is written.
            writer = new PrintWriter(socket.getOutputStream(), true);
        } catch (Exception ex) {
            // If the streams cannot be opened, the socket is closed and the thread stopped before
            // any reading starts.
            running = false;
            try {
                socket.close();
            } catch (Exception ex2) {
            }
            stop();
        }

        try {

            // Blocking read; null here means the peer closed before sending anything, which the
            // loop treats like a later close.
            String current = reader.readLine();
            greeted = true;

            while (true) {

                try {
                    while (true) {
                        if (current != null) {
                            // if filter line adhere to format then put result in a var
                            boolean bErrorFormat = false;
                            // A line is rejected only when a non-empty txTag is configured and
                            // missing from it; rejected lines are still logged, timestamped and
                            // counted, but never parsed or acknowledged.
                            if (Config.txTag != null && Config.txTag.length() > 0 && !current.contains(Config.txTag)) {
                                System.out.println("Line => " + current + " Not respect form");
                                bErrorFormat = true;
                            }

                            lastActivity = System.currentTimeMillis();
                            if (Config.debug) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                Date dt = new Date();
                                System.out.println("====>" + "\t" + clientId + "\t" + remoteInfo + "\t" + sdf.format(dt) + "\t" + current);
                            }
                            // receivedChars is a static total shared by all workers, so the
                            // increment locks on the ListenerThread class to keep updates from
                            // different connections from being lost.
                            synchronized (ListenerThread.class) {
                                ListenerThread.receivedChars += current.length();
                            }

                            if (bErrorFormat == false) {
                                // stage transitions are here
                                try {
                                    // processLine returns the id it used; if it throws, clientId
                                    // and stage keep their old values but the acknowledgement
                                    // below still runs.
                                    clientId = processLine(current);
                                    stage = 2;
                                } catch (Exception x) {
                                    x.printStackTrace();
                                }

                                if (current.length() > 0) {
                                    if (percentMode) {
                                        writer.println("%");
                                    }
                                    // The prefix test uses the raw received line, not the
                                    // id-stripped payload processLine worked on.
                                    if (current.startsWith("#") || current.startsWith("+") || current.startsWith("AAAA")
                                            || current.startsWith("T0AA") || current.startsWith("TXAA")) {
                                        // Pending output rows and queued commands for this device
                                        // are written before the acknowledgement, so the device
                                        // receives them ahead of the reply line.
                                        Main.database.readOutput(clientId, writer);
                                        Main.database.drainCommands(clientId, writer);

                                        keepAlive = 120;
                                        if (sendOnly) {
                                            writer.println("!");
                                            if (Config.debug) {
                                                System.out.println(clientId + "\t" + remoteInfo + "\t" + "!");
                                            }
                                        } else {
                                            // AAAA gets AA06, T0AA gets T0AC, TXAA gets TXAC, and
                                            // lines starting with # or + get #.
                                            if (current.startsWith("AAAA")) {
                                                writer.println("AA06");
                                            } else if (current.startsWith("T0AA")) {
                                                writer.println("T0AC");
                                            } else if (current.startsWith("TXAA")) {
                                                writer.println("TXAC");
                                            } else {
                                                writer.println("#");
                                                if (Config.debug) {
                                                    System.out.println(clientId + "\t" + remoteInfo + "\t" + "#");
                                                }
                                            }
                                        }
                                        writer.flush();

                                        // A count above 3 consecutive invalid frames adds one
                                        // reset; on the fourth reset disconnectClient closes every
                                        // worker with this id, and clientId already holds that id
                                        // at this point.
                                        if (invalidCount > 3) {
                                            resetCount++;
                                            invalidCount = 0;
                                            if (resetCount > 3) {
                                                disconnectClient(clientId);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // the client closed the connection
                            running = false;
                            // End of stream: the streams are dropped, the socket closed, and
                            // stop() ends this thread so it does not go on reading.
                            reader = null;
                            writer = null;
                            try {
                                socket.close();
                            } catch (Exception ex2) {
                            }
                            stop();
                        }

                        // The pause comes after every line, so one connection is read at most
                        // about 100 lines per second.
                        sleep(10);
                        // get next line
                        current = reader.readLine();
                        System.out.println(current);

                        // This check runs only after readLine returns, so an idle device gets the
                        // hourly time frame with its next line and not exactly on the hour.
                        // Example: a schedule set at time T fires on the first line after T +
                        // 3600000 ms, and the next one is due an hour after that send.
                        if (nextPingTime < System.currentTimeMillis() && nextPingTime != -1) {
                            writer.println(buildTimeFrame());
                            nextPingTime = System.currentTimeMillis() + 3600000;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception from reading, writing or sleeping ends the connection in the
                    // same way as end of stream.
                    running = false;
                    reader = null;
                    writer = null;
                    try {
                        socket.close();
                    } catch (Exception ex2) {
                    }
                    stop();
                }
            }

        } catch (Exception ex) {
            // Reached when the first read fails, or when the stop() calls in the inner handler
            // throw; the socket is closed and the method returns.
            running = false;
            try {
                socket.close();
            } catch (Exception ex2) {
            }
            return;
        }
    }

    private int seq = 0;

    /**
     * Parses one line and returns the device id it belongs to. The family branches first handle AA
     * and T0/TX device frames and $G position frames; independent checks below then handle $GON,
     * $GTSYNC, $GTIME, $GCONNECT, $ACK, $SEND%, AACAST% and alert lines. One line can hit both: an
     * AA00 line is stored as a frame, then closes older workers with the same id and sets
     * authenticated.
     */
    private String processLine(String line) {
        firstLine = false;

        StringTokenizer st = new StringTokenizer(line, " ", false);

        String Id = clientId;
        // The first space-separated token is the id, with tabs removed; nextToken("") then returns
        // the rest of the line with its leading space, which substring(1) drops. Example: "123
        // AA01x" gives Id "123" and line "AA01x". A line without a space throws here, and run
        // prints the trace.
        if (!authenticated) {
            Id = st.nextToken();
            Id = Id.replace("\t", "");
            line = st.nextToken("").substring(1);
        }

        // AA0 frames create the device table and are stored, AA1 frames are stored and passed to
        // sendFrame, AA2 frames are only stored, and AA3 frames only go to sendFrame.
        if (line.startsWith("AA")) {
            if (line.startsWith("AA0")) {
                if (line.startsWith("AA01")) {
                    //utiliser pour enregistrer num puce 
                    insertPuce(Id, line);
                }
                // The configured key line is written to the device before the chip number is
                // updated.
                if (line.startsWith("AA00")) {
                    //utiliser pour enregistrer num puce 
                    writer.println("APIKEY=" + Config.apiKey);
                    updatePuce(Id, line);
                }

                Main.database.createTable(Id);
                Main.database.insertFrame(Id, line);
            }
            if (line.startsWith("AA1")) {
                currentFrame = line;
                Main.database.insertFrame(Id, line);
                sendFrame(true, false);
            }
            if (line.startsWith("AA2")) {
                Main.database.insertFrame(Id, line);
            }
            if (line.startsWith("AA3")) {
                currentFrame = line;
                sendFrame(true, false);
            }
        } else if (line.startsWith("T0") || line.startsWith("TX")) {
            // TX frames are handled as T0 from here on; T01, T02 and T03 frames are then renamed
            // to the AA prefix before storing, while T00 frames keep T0. Example: "TX13abc"
            // becomes "T013abc" and then "AA13abc". Since line is reassigned, the later checks see
            // the rewritten text.
            if (line.startsWith("TX")) {
                line = line.replaceFirst("TX", "T0");
            }
            if (line.startsWith("T00")) {

                if (line.startsWith("T001")) {
                    insertPuce(Id, line);
                }
                if (line.startsWith("T000")) {
                    //utiliser pour enregistrer num puce 
                    writer.println("APIKEY=" + Config.apiKey2);
                    updatePuce(Id, line);
                }

                Main.database.createTable(Id);
                Main.database.insertFrame(Id, line);
            }
            if (line.startsWith("T01")) {
                if (line.startsWith("T0")) {
                    line = line.replaceFirst("T0", "AA");
                }
                currentFrame = line;
                Main.database.insertFrame(Id, line);
                sendFrame(true, false);
            }

            if (line.startsWith("T02")) {
                if (line.startsWith("T0")) {
                    line = line.replaceFirst("T0", "AA");
                }
                Main.database.insertFrame(Id, line);
            }
            if (line.startsWith("T03")) {
                if (line.startsWith("T0")) {
                    line = line.replaceFirst("T0", "AA");
                }
                currentFrame = line;
                sendFrame(true, false);
            }
        } else if (line.startsWith("$G")) {
            // Before authentication $G lines are stored as received; afterwards they pass through
            // decodeFrame first.
            if (!authenticated) {
                currentFrame = line;
                Main.database.insertFrame(Id, currentFrame);
                sendFrame(true, false);
            } else if (!line.startsWith("$GS") && !line.startsWith("$GL")) {
                currentFrame = decodeFrame(line);
                Main.database.insertFrame(Id, currentFrame);
                sendFrame(true, false);
            } else {
                // $GS and $GL decode to several positions, one per line
                StringTokenizer frames = new StringTokenizer(decodeFrame(line), "\n\r", false);
                // Using both \n and \r as delimiters turns the "\n\r" separators into five tokens,
                // stored oldest first and each passed to sendFrame, so currentFrame ends up
                // holding the newest position.
                int count = frames.countTokens();
                while (count > 0) {
                    currentFrame = frames.nextToken();
                    Main.database.insertFrame(Id, currentFrame);
                    sendFrame(true, false);
                    count--;
                }
            }
        }
        // insert the value of $GON to the db
        if (line.startsWith("$GON")) {
            // version is the text between the 4-character prefix and the first comma, or the rest
            // of the line without a comma; icc is the text after "ICC:", or null. Example:
            // "$GON12,ICC:89" stores version "12" and icc "89".
            DatabaseManager database = Main.database;
            String version = line.indexOf(",") < 0 ? line.substring(4) : line.substring(4, line.indexOf(","));
            String icc = line.contains("ICC:") ? line.substring(line.indexOf("ICC:") + 4) : null;
            PreparedStatement stmt = null;

            try {
                // The connection is reopened with connect(false) when closed and created with
                // connect(true) when absent; the same step precedes every statement in this class.
                // Errors are only printed, and the frame is still stored after the finally block.
                if (database.connection != null) {
                    if (database.connection.isClosed()) {
                        database.connect(false);
                    }
                } else {
                    database.connect(true);
                }

                // Only the table name is built into the SQL, from the configured quote characters;
                // device values are bound as parameters.
                String sqlStr = "INSERT INTO " + Config.tableQuoteStart + "gon" + Config.tableQuoteEnd + " ( id_boitier , version, icc )  VALUES ( ? , ? , ? )";

                stmt = database.connection.prepareStatement(sqlStr);
                stmt.setString(1, Id);
                stmt.setString(2, version);
                stmt.setString(3, icc);

                stmt.executeUpdate();

            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                // we need to do this cleanup work no matter what (upon success or failure)
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                    }
                }

            }
            Main.database.insertFrame(Id, line);
        }
        // The device gets a time frame at once, and the hourly schedule that run renews starts
        // here.
        if (line.startsWith("AA07") || line.startsWith("T007") || line.startsWith("TX07")) {
            writer.println(buildTimeFrame());
            nextPingTime = System.currentTimeMillis() + 3600000;
            writer.flush();

        }
        if (line.startsWith("$GTSYNC")) {
            // Replies with local time as HHmmssddMMyy between "00:$AR" and "|".
            writer.println("00:$AR" + new SimpleDateFormat("HHmmssddMMyy").format(new Date()) + "|");
            writer.flush();

        }
        if (line.startsWith("$GTIME")) {
            // Replies with local hours and minutes only, as HHmm.
            writer.println("00:$TIME" + new SimpleDateFormat("HHmm").format(new Date()) + "|");
            writer.flush();
        }

        // Each $GCONNECT variant, $GCONNECT2 and $GCONNECT3 included, and the AA00/T000 logins
        // first close other workers registered with this id. This worker's clientId still holds
        // its previous value here, because run assigns the new id only after this method returns.
        if (line.startsWith("$GCONNECT") || line.startsWith("AA00") || line.startsWith("T000") || line.startsWith("TX00")) {
            try {
                disconnectClient(Id);
            } catch (Exception ex) {
            }
        }

        // $GCONNECT2 and the AA00/T000 logins switch on authenticated parsing; a plain $GCONNECT
        // only clears older workers.
        if (line.startsWith("$GCONNECT2") || line.startsWith("AA00") || line.startsWith("T000") || line.startsWith("TX00")) {
            authenticated = true;
        }
        if (line.startsWith("$GCONNECT3")) {
            authenticated = true;
            sendOnly = true;
        }

        // Confirms a delivered output row: everything after the 4-character prefix, trimmed, is
        // the numeric id deleted from the out table. Example: "$ACK 57" deletes row 57. A
        // non-numeric id throws, and only the stack trace is printed.
        if (line.startsWith("$ACK") || line.startsWith("AA08") || line.startsWith("T008") || line.startsWith("TX08")) {
            try {
                DatabaseManager database = Main.database;
                String frameId = line.substring(4);
                PreparedStatement stmt = null;

                try {
                    if (database.connection != null) {
                        if (database.connection.isClosed()) {
                            database.connect(false);
                        }
                    } else {
                        database.connect(true);
                    }

                    String delStr = "DELETE FROM " + Config.tableQuoteStart + "out" + Config.tableQuoteEnd + " WHERE id = ?";
                    stmt = database.connection.prepareStatement(delStr);
                    stmt.setLong(1, Long.parseLong(frameId.trim()));

                    if (DatabaseManager.archiveMode == 1) {
                        stmt.executeUpdate();
                    } else {
                        stmt.executeUpdate();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // we need to do this cleanup work no matter what (upon success or failure)
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                        }
                    }

                }
            } catch (Exception ex) {
            }
        }

        // "$SEND%<target>%<command>" writes the command to the worker whose clientId equals
        // target; with appendIdResponse and target "1" the sender's id is put in front. Example:
        // "$SEND%42%PING" writes "PING" to worker 42. If no worker matches, index -1 throws and
        // the command is dropped without a message.
        if (line.startsWith("$SEND%") || line.startsWith("AA04%") || line.startsWith("T004%") || line.startsWith("TX04%")) {
            StringTokenizer tokens = new StringTokenizer(line, "%", false);
            tokens.nextToken();
            String Mat = tokens.nextToken();
            String Cmd = tokens.nextToken();
            try {
                if (Config.appendIdResponse && Mat.equals("1")) {
                    Config.clients[findClientIndex(Mat)].writer.println(clientId + " => " + Cmd);
                } else {
                    Config.clients[findClientIndex(Mat)].writer.println(Cmd);
                }
                Config.clients[findClientIndex(Mat)].writer.flush();
            } catch (Exception ex) {
            }
        }

        // "AACAST%<command>" goes to every registered worker except those whose clientId is the
        // same String object as this worker's; write errors are caught per worker, so one broken
        // peer does not stop the loop.
        if (line.startsWith("AACAST%")) {
            StringTokenizer tokens = new StringTokenizer(line, "%", false);
            tokens.nextToken();
            String Cmd = tokens.nextToken();
            for (int i = 0; i < Config.clients.length; i++) {
                try {
                    if (Config.clients[i] != null && Config.clients[i].clientId != clientId) {
                        Config.clients[i].writer.println(Cmd);
                    }
                } catch (Exception ex) {
                }
            }
        }

        //To alert
        try {
            // A line longer than 37 characters with A, F or X at index 37 also has its decoded
            // form stored in the alert table, with all database errors swallowed. decodeFrame runs
            // a second time here, so dateCode and invalidCount can change again for the same line.
            if (line.length() > 37 && (line.charAt(37) == 'A' || line.charAt(37) == 'F' || line.charAt(37) == 'X')) {
                DatabaseManager database = Main.database;
                String alert = decodeFrame(line);
                PreparedStatement stmt = null;

                try {
                    if (database.connection != null) {
                        if (database.connection.isClosed()) {
                            database.connect(false);
                        }
                    } else {
                        database.connect(true);
                    }

                    String sqlStr = "INSERT INTO " + Config.tableQuoteStart + "alert" + Config.tableQuoteEnd + " ( id_boitier , alert )  VALUES ( ? , ? )";

                    stmt = database.connection.prepareStatement(sqlStr);
                    stmt.setString(1, Id);
                    stmt.setString(2, alert);

                    stmt.executeUpdate();

                } catch (Exception ex) {

                } finally {
                    // we need to do this cleanup work no matter what (upon success or failure)
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                        }
                    }

                }

            }
        } catch (Exception exp) {

        }

        // Returning Id lets run keep clientId in step with the id read from unauthenticated lines.
        return Id;
    }

    /**
     * Scans only the first connectionCount slots of Config.clients for a matching clientId and
     * returns -1 when none matches; callers that index the array with the result then get an
     * exception.
     */
    private static int findClientIndex(String Mat) {

        int i = 0;
        while (i < ListenerThread.connectionCount) {
            if (Config.clients[i] != null && Config.clients[i].clientId.equals(Mat)) {
                return i;
            }
            i += 1;
        }
        return -1;
    }

    /**
     * Turns one compact $G frame into $GPRMC-style text; other lines come back unchanged.
     * Single-position kinds share chars 3-9 time, 9-17 latitude written DDMM.MMMM, 17-25 longitude
     * with a leading 0, and 25-29 written as XXX.X, plus fields of their own and a trailing 6-char
     * date. The prefix tests are separate ifs, and any substring or number error jumps to the
     * catch, keeping the outFrame built so far.
     */
    private String decodeFrame(String myFrame) {
        String outFrame = myFrame;
        try {
            if (myFrame.startsWith("$GP")) {
                // A 35-char $GP frame ends with its own date at 29-35; any other length keeps the
                // previous dateCode.
                if (myFrame.length() == 35) {
                    dateCode = myFrame.substring(29);
                }
                // Example: chars 9-17 "48512345" become "4851.2345", and chars 17-25 "00212345"
                // become "00021.2345" once the leading 0 is added.
                outFrame = ("$GPRMC," + myFrame.substring(3, 9) + ".00,A,"
                        + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ",N,0"
                        + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ",E,"
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ",000.0,"
                        + dateCode + ",00.0,W,A*00");
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }
            if (myFrame.startsWith("$GE")) {
                // $GE carries 5 more chars at 29-34, copied as one field, so its dated length is
                // 40 and the date starts at 34.
                if (myFrame.length() == 40) {
                    dateCode = myFrame.substring(34);
                }
                outFrame = ("$GPRMC," + myFrame.substring(3, 9) + ".00,A,"
                        + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ",N,0"
                        + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ",E,"
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 34) + "," + dateCode + ",00.0,W,A*00");
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }
            // The date starts at 35 in a 41-char frame and at 37 in a 43-char one. Only a 37-char
            // frame uses chars 35 and 36 as its two hemisphere letters and reuses the last
            // dateCode; other lengths write fixed N and E. An error in the 37-char case is
            // swallowed and the input is returned.
            if (myFrame.startsWith("$GR")) {
                if (myFrame.length() == 41) {
                    dateCode = myFrame.substring(35);
                }
                if (myFrame.length() == 43) {
                    dateCode = myFrame.substring(37);
                }
                if (myFrame.length() == 37) {
                    try {
                        outFrame = ("$GPRMC," + myFrame.substring(3, 9) + ".00,A,"
                                + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                                + myFrame.substring(35, 36) + ",0"
                                + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                                + myFrame.substring(36, 37) + ","
                                + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ",0"
                                + myFrame.substring(29, 31) + "°C," + dateCode
                                + ",00.0,W," + myFrame.substring(31, 34) + "C" + myFrame.substring(34, 35));
                    } catch (Exception ex) {
                    }
                } else {
                    outFrame = ("$GPRMC," + myFrame.substring(3, 9) + ".00,A,"
                            + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ",N,0"
                            + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ",E,"
                            + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ",0"
                            + myFrame.substring(29, 31) + "°C," + dateCode
                            + ",00.0,W," + myFrame.substring(31, 34) + "C" + myFrame.substring(34, 35));
                }
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }

            // A dated 44-char $GT frame gives its date from 38 and is cut to 38. Chars 36 and 37
            // are the hemisphere letters, and text from 36 beginning "VV" writes status V instead
            // of A. A 42-char frame takes its date from 36 and is cut to 38 after validFix was
            // computed. Only a 38-char body is rebuilt.
            if (myFrame.startsWith("$GT")) {
                if (myFrame.length() == 44) {
                    dateCode = myFrame.substring(38);
                    myFrame = myFrame.substring(0, 38);
                }
                validFix = !myFrame.substring(36).startsWith("VV");
                if (myFrame.length() == 42) {
                    dateCode = myFrame.substring(36);
                    myFrame = myFrame.substring(0, 38);
                }
                if (myFrame.length() == 38) {
                    outFrame = ("$GPRMC," + myFrame.substring(3, 9) + (validFix ? ".00,A," : ".00,V,")
                            + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                            + myFrame.substring(36, 37) + ",0"
                            + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                            + myFrame.substring(37, 38) + ","
                            + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                            + myFrame.substring(29, 32) + "°C,"
                            + dateCode + ",00.0,W,"
                            + myFrame.substring(32, 35) + "C" + myFrame.substring(35, 36));
                }
                if (altMode) {
                }
                if (percentMode) {
                    startTime = Long.parseLong(myFrame.substring(9, 17));
                    endTime = Long.parseLong(myFrame.substring(17, 25));
                    seconds = parseSeconds(myFrame.substring(3, 9));
                    lastFlag = false;
                }

                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }

            // Dated length 55, with the date from 49 and a 49-char body; the hemisphere letters
            // sit at 37 and 38, and the field before the C is four chars (32-36), one wider than
            // in $GT.
            if (myFrame.startsWith("$GZ")) {
                if (myFrame.length() == 55) {
                    dateCode = myFrame.substring(49);
                    myFrame = myFrame.substring(0, 49);
                }
                validFix = !myFrame.substring(36).startsWith("VV");
                if (myFrame.length() == 49) {
                    outFrame = ("$GPRMC," + myFrame.substring(3, 9) + (validFix ? ".00,A," : ".00,V,")
                            + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                            + myFrame.substring(37, 38) + ",0"
                            + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                            + myFrame.substring(38, 39) + ","
                            + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                            + myFrame.substring(29, 32) + "°C,"
                            + dateCode + ",00.0,W,"
                            + myFrame.substring(32, 36) + "C" + myFrame.substring(36, 37));
                }
                if (altMode) {
                }
                if (percentMode) {
                    startTime = Long.parseLong(myFrame.substring(9, 17));
                    endTime = Long.parseLong(myFrame.substring(17, 25));
                    seconds = parseSeconds(myFrame.substring(3, 9));
                    lastFlag = false;
                }
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }

            // Dated length 86, with the date from 80 and an 80-char body; rebuilt at any length,
            // with chars 38-48 appended as an extra field.
            if (myFrame.startsWith("$GG")) {
                if (myFrame.length() == 86) {
                    dateCode = myFrame.substring(80);
                    myFrame = myFrame.substring(0, 80);
                }
                validFix = !myFrame.substring(36).startsWith("VV");
                outFrame = ("$GPRMC," + myFrame.substring(3, 9) + (validFix ? ".00,A," : ".00,V,")
                        + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                        + myFrame.substring(36, 37) + ",0"
                        + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                        + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C" + myFrame.substring(35, 36) + ","
                        + myFrame.substring(38, 48));
                if (altMode) {
                }
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }

            // Dated length 48, with the date from 42 and a 42-char body; only a 42-char body is
            // rebuilt, with everything from 38 appended.
            if (myFrame.startsWith("$GJ")) {
                if (myFrame.length() == 48) {
                    dateCode = myFrame.substring(42);
                    myFrame = myFrame.substring(0, 42);
                }
                validFix = !myFrame.substring(36).startsWith("VV");
                if (myFrame.length() == 42) {
                    outFrame = ("$GPRMC," + myFrame.substring(3, 9) + (validFix ? ".00,A," : ".00,V,")
                            + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                            + myFrame.substring(36, 37) + ",0"
                            + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                            + myFrame.substring(37, 38) + ","
                            + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                            + myFrame.substring(29, 32) + "°C,"
                            + dateCode + ",00.0,W,"
                            + myFrame.substring(32, 35) + "C" + myFrame.substring(35, 36) + ","
                            + myFrame.substring(38));
                }
                if (altMode) {
                }
                if (percentMode) {
                    startTime = Long.parseLong(myFrame.substring(9, 17));
                    endTime = Long.parseLong(myFrame.substring(17, 25));
                    seconds = parseSeconds(myFrame.substring(3, 9));
                    lastFlag = false;
                }
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }
            // $GN carries its own date at 38-44, does not read or change dateCode and skips the
            // validity count.
            if (myFrame.startsWith("$GN")) {
                outFrame = ("$GPRMC," + myFrame.substring(3, 9) + ".00,A,"
                        + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                        + myFrame.substring(36, 37) + ",0"
                        + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                        + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + myFrame.substring(38, 44) + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C" + myFrame.substring(35, 36));
            }
            // Placed after the $GP branch because "$GPRMC" also starts with "$GP"; a complete
            // sentence longer than 20 chars replaces whatever that branch built and comes back as
            // sent.
            if (myFrame.startsWith("$GPRMC") && myFrame.length() > 20) {
                outFrame = myFrame;
            }
            // Dated length 54, with the date from 48 and a 48-char body; rebuilt at any length,
            // with chars 38-48 appended.
            if (myFrame.startsWith("$GM")) {
                if (myFrame.length() == 54) {
                    dateCode = myFrame.substring(48);
                    myFrame = myFrame.substring(0, 48);
                }
                validFix = !myFrame.substring(36).startsWith("VV");
                outFrame = ("$GPRMC," + myFrame.substring(3, 9) + (validFix ? ".00,A," : ".00,V,")
                        + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                        + myFrame.substring(36, 37) + ",0"
                        + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                        + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C" + myFrame.substring(35, 36) + ","
                        + myFrame.substring(38, 48));
                if (altMode) {
                }
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }
            // Dated forms are 73 chars (date from 67, 67-char body) and 44 chars (date from 38,
            // 38-char body). A long body has its hemisphere letters at 65 and 66 and reads chars
            // 32-36 as hexadecimal, written in decimal, so "00FF" becomes 255. A short body is
            // always marked valid and gets fixed zero fields instead.
            if (myFrame.startsWith("$GU")) {
                if (myFrame.length() == 73) {
                    dateCode = myFrame.substring(67);
                    myFrame = myFrame.substring(0, 67);
                }
                if (myFrame.length() == 44) {
                    dateCode = myFrame.substring(38);
                    myFrame = myFrame.substring(0, 38);
                }

                if (myFrame.length() > 38) {
                    validFix = !myFrame.substring(65).startsWith("VV");
                    outFrame = ("$GPRMC," + myFrame.substring(3, 9) + (validFix ? ".00,A," : ".00,V,")
                            + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                            + myFrame.substring(65, 66) + ",0"
                            + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                            + myFrame.substring(66, 67) + ","
                            + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                            + myFrame.substring(29, 32) + "°C,"
                            + dateCode + ",00.0,W,"
                            + Integer.parseInt(myFrame.substring(32, 36), 16) + "C"
                            + myFrame.substring(64, 65) + ","
                            + myFrame.substring(38, 48));
                } else {
                    validFix = true;
                    outFrame = ("$GPRMC," + myFrame.substring(3, 9) + (validFix ? ".00,A," : ".00,V,")
                            + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                            + myFrame.substring(36, 37) + ",0"
                            + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                            + myFrame.substring(37, 38) + ","
                            + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                            + myFrame.substring(29, 32) + "°C,"
                            + dateCode + ",00.0,W,"
                            + "0000C"
                            + myFrame.substring(35, 36) + ","
                            + "0000000000");
                }
                if (altMode) {
                }
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }

            // Dated length 58, with the date from 52 and a 52-char body; chars 38-48 and
            // everything from 48 are appended as two extra fields.
            if (myFrame.startsWith("$GK")) {
                if (myFrame.length() == 58) {
                    dateCode = myFrame.substring(52);
                    myFrame = myFrame.substring(0, 52);
                }
                validFix = !myFrame.substring(36).startsWith("VV");
                outFrame = ("$GPRMC," + myFrame.substring(3, 9) + (validFix ? ".00,A," : ".00,V,")
                        + myFrame.substring(9, 13) + "." + myFrame.substring(13, 17) + ","
                        + myFrame.substring(36, 37) + ",0"
                        + myFrame.substring(17, 21) + "." + myFrame.substring(21, 25) + ","
                        + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C" + myFrame.substring(35, 36) + ","
                        + myFrame.substring(38, 48) + ","
                        + myFrame.substring(48)
                );

                if (altMode) {
                }
                if (percentMode) {
                    startTime = Long.parseLong(myFrame.substring(9, 17));
                    endTime = Long.parseLong(myFrame.substring(17, 25));
                    seconds = parseSeconds(myFrame.substring(3, 9));
                    lastFlag = true;
                }
                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }

            }
            // Packs the newest position and four earlier ones as differences: the dated length is
            // 84, with the date from 78 and a 78-char body. Each 5-hex-digit delta is a 20-bit
            // signed value, and each position is the next newer one minus its delta; latitude
            // deltas start at 38, 48, 58 and 68, longitude deltas at 43, 53, 63 and 73.
            if (myFrame.startsWith("$GS")) {
                if (myFrame.length() == 84) {
                    dateCode = myFrame.substring(78);
                    myFrame = myFrame.substring(0, 78);
                }

                Formatter myFromat = new Formatter();
                int NomreSeconde = parseSeconds(myFrame.substring(3, 9));
                long lat = Long.parseLong(myFrame.substring(9, 17));
                // Values above 524288 are read as negative by subtracting 2^20 (1048576). Example:
                // "FFFFF" is 1048575, becomes -1, so lat4 = lat + 1.
                long lat4 = Long.parseLong(myFrame.substring(38, 43), 16);
                if (lat4 > 524288L) {
                    lat4 -= 1048576L;
                }
                lat4 = lat - lat4;
                // Splits the integer back into DDMM.MMMM: 48512345 / 10000 = 4851 and % 10000 =
                // 2345, giving "4851.2345". A new Formatter is made for each value because format
                // keeps appending to the same buffer.
                String StrLat4 = myFromat.format("%04d.%04d", lat4 / 10000, lat4 % 10000).toString();
                myFromat = new Formatter();
                long lat3 = Long.parseLong(myFrame.substring(48, 53), 16);
                if (lat3 > 524288L) {
                    lat3 -= 1048576L;
                }
                lat3 = lat4 - lat3;
                String StrLat3 = myFromat.format("%04d.%04d", lat3 / 10000, lat3 % 10000).toString();
                myFromat = new Formatter();
                long lat2 = Long.parseLong(myFrame.substring(58, 63), 16);
                if (lat2 > 524288L) {
                    lat2 -= 1048576L;
                }
                lat2 = lat3 - lat2;
                String StrLat2 = myFromat.format("%04d.%04d", lat2 / 10000, lat2 % 10000).toString();
                myFromat = new Formatter();
                long lat1 = Long.parseLong(myFrame.substring(68, 73), 16);
                if (lat1 > 524288L) {
                    lat1 -= 1048576L;
                }
                lat1 = lat2 - lat1;
                String StrLat1 = myFromat.format("%04d.%04d", lat1 / 10000, lat1 % 10000).toString();

                myFromat = new Formatter();

                long lon = Long.parseLong(myFrame.substring(17, 25));
                long lon4 = Long.parseLong(myFrame.substring(43, 48), 16);
                if (lon4 > 524288L) {
                    lon4 -= 1048576L;
                }
                lon4 = lon - lon4;
                String StrLon4 = myFromat.format("%04d.%04d", lon4 / 10000, lon4 % 10000).toString();
                myFromat = new Formatter();
                long lon3 = Long.parseLong(myFrame.substring(53, 58), 16);
                if (lon3 > 524288L) {
                    lon3 -= 1048576L;
                }
                lon3 = lon4 - lon3;
                String StrLon3 = myFromat.format("%04d.%04d", lon3 / 10000, lon3 % 10000).toString();

                myFromat = new Formatter();
                long lon2 = Long.parseLong(myFrame.substring(63, 68), 16);
                if (lon2 > 524288L) {
                    lon2 -= 1048576L;
                }
                lon2 = lon3 - lon2;
                String StrLon2 = myFromat.format("%04d.%04d", lon2 / 10000, lon2 % 10000).toString();
                myFromat = new Formatter();
                long lon1 = Long.parseLong(myFrame.substring(73, 78), 16);
                if (lon1 > 524288L) {
                    lon1 -= 1048576L;
                }
                lon1 = lon2 - lon1;

                String StrLon1 = myFromat.format("%04d.%04d", lon1 / 10000, lon1 % 10000).toString();

                // Five sentences are joined by "\n\r", oldest first: lat1/lon1 at 48 s before the
                // frame time, then 36, 24 and 12 s, and the frame's own position last. Example:
                // frame time "123045" is 45045 s, so the first line's time is formatTime(44997) =
                // "122957".
                outFrame = ("$GPRMC," + formatTime(NomreSeconde - 48) + ".00,A,"
                        + (StrLat1) + "," + myFrame.substring(36, 37) + ",0"
                        + (StrLon1) + "," + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36));
                outFrame += "\n\r";
                outFrame += "$GPRMC," + formatTime(NomreSeconde - 36) + ".00,A,"
                        + (StrLat2) + "," + myFrame.substring(36, 37) + ",0"
                        + (StrLon2) + "," + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36);
                outFrame += "\n\r";
                outFrame += "$GPRMC," + formatTime(NomreSeconde - 24) + ".00,A,"
                        + (StrLat3) + "," + myFrame.substring(36, 37) + ",0"
                        + (StrLon3) + "," + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36);
                outFrame += "\n\r";
                outFrame += "$GPRMC," + formatTime(NomreSeconde - 12) + ".00,A,"
                        + (StrLat4) + "," + myFrame.substring(36, 37) + ",0"
                        + (StrLon4) + "," + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36);
                outFrame += "\n\r";
                outFrame += "$GPRMC," + myFrame.substring(3, 9) + ".00,A,"
                        + myFrame.substring(9, 12) + myFrame.substring(12, 13) + "." + myFrame.substring(13, 17) + ","
                        + myFrame.substring(36, 37) + ",0"
                        + myFrame.substring(17, 20) + myFrame.substring(20, 21) + "." + myFrame.substring(21, 25) + ","
                        + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36);

                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }
            // Same scheme as $GS on a longer body: dated length 94, date from 88, 88-char body,
            // with deltas starting at 48. Chars 38-48 are a field of their own that only the
            // newest line carries; the four derived lines get a fixed zero field instead.
            if (myFrame.startsWith("$GL")) {
                if (myFrame.length() == 94) {
                    dateCode = myFrame.substring(88);
                    myFrame = myFrame.substring(0, 88);
                }

                Formatter myFromat = new Formatter();
                int NomreSeconde = parseSeconds(myFrame.substring(3, 9));
                long lat = Long.parseLong(myFrame.substring(9, 17));
                long lat4 = Long.parseLong(myFrame.substring(48, 53), 16);
                if (lat4 > 524288L) {
                    lat4 -= 1048576L;
                }
                lat4 = lat - lat4;
                String StrLat4 = myFromat.format("%04d.%04d", lat4 / 10000, lat4 % 10000).toString();
                myFromat = new Formatter();
                long lat3 = Long.parseLong(myFrame.substring(58, 63), 16);
                if (lat3 > 524288L) {
                    lat3 -= 1048576L;
                }
                lat3 = lat4 - lat3;
                String StrLat3 = myFromat.format("%04d.%04d", lat3 / 10000, lat3 % 10000).toString();
                myFromat = new Formatter();
                long lat2 = Long.parseLong(myFrame.substring(68, 73), 16);
                if (lat2 > 524288L) {
                    lat2 -= 1048576L;
                }
                lat2 = lat3 - lat2;
                String StrLat2 = myFromat.format("%04d.%04d", lat2 / 10000, lat2 % 10000).toString();
                myFromat = new Formatter();
                long lat1 = Long.parseLong(myFrame.substring(78, 83), 16);
                if (lat1 > 524288L) {
                    lat1 -= 1048576L;
                }
                lat1 = lat2 - lat1;
                String StrLat1 = myFromat.format("%04d.%04d", lat1 / 10000, lat1 % 10000).toString();

                myFromat = new Formatter();

                long lon = Long.parseLong(myFrame.substring(17, 25));
                long lon4 = Long.parseLong(myFrame.substring(53, 58), 16);
                if (lon4 > 524288L) {
                    lon4 -= 1048576L;
                }
                lon4 = lon - lon4;
                String StrLon4 = myFromat.format("%04d.%04d", lon4 / 10000, lon4 % 10000).toString();
                myFromat = new Formatter();
                long lon3 = Long.parseLong(myFrame.substring(63, 68), 16);
                if (lon3 > 524288L) {
                    lon3 -= 1048576L;
                }
                lon3 = lon4 - lon3;
                String StrLon3 = myFromat.format("%04d.%04d", lon3 / 10000, lon3 % 10000).toString();

                myFromat = new Formatter();
                long lon2 = Long.parseLong(myFrame.substring(73, 78), 16);
                if (lon2 > 524288L) {
                    lon2 -= 1048576L;
                }
                lon2 = lon3 - lon2;
                String StrLon2 = myFromat.format("%04d.%04d", lon2 / 10000, lon2 % 10000).toString();
                myFromat = new Formatter();
                long lon1 = Long.parseLong(myFrame.substring(83, 88), 16);
                if (lon1 > 524288L) {
                    lon1 -= 1048576L;
                }
                lon1 = lon2 - lon1;
                String StrLon1 = myFromat.format("%04d.%04d", lon1 / 10000, lon1 % 10000).toString();

                outFrame = ("$GPRMC," + formatTime(NomreSeconde - 48) + ".00,A,"
                        + (StrLat1) + "," + myFrame.substring(36, 37) + ",0"
                        + (StrLon1) + "," + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36) + ","
                        + "0000000000");
                outFrame += "\n\r";
                outFrame += "$GPRMC," + formatTime(NomreSeconde - 36) + ".00,A,"
                        + (StrLat2) + "," + myFrame.substring(36, 37) + ",0"
                        + (StrLon2) + "," + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36) + ","
                        + "0000000000";
                outFrame += "\n\r";
                outFrame += "$GPRMC," + formatTime(NomreSeconde - 24) + ".00,A,"
                        + (StrLat3) + "," + myFrame.substring(36, 37) + ",0"
                        + (StrLon3) + "," + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36) + ","
                        + "0000000000";
                outFrame += "\n\r";
                outFrame += "$GPRMC," + formatTime(NomreSeconde - 12) + ".00,A,"
                        + (StrLat4) + "," + myFrame.substring(36, 37) + ",0"
                        + (StrLon4) + "," + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36) + ","
                        + "0000000000";
                outFrame += "\n\r";
                outFrame += "$GPRMC," + myFrame.substring(3, 9) + ".00,A,"
                        + myFrame.substring(9, 12) + myFrame.substring(12, 13) + "." + myFrame.substring(13, 17) + ","
                        + myFrame.substring(36, 37) + ",0"
                        + myFrame.substring(17, 20) + myFrame.substring(20, 21) + "." + myFrame.substring(21, 25) + ","
                        + myFrame.substring(37, 38) + ","
                        + myFrame.substring(25, 28) + "." + myFrame.substring(28, 29) + ","
                        + myFrame.substring(29, 32) + "°C,"
                        + dateCode + ",00.0,W,"
                        + myFrame.substring(32, 35) + "C"
                        + myFrame.substring(35, 36) + ","
                        + myFrame.substring(38, 48);

                if (!isValidRecord()) {
                    invalidCount++;
                } else {
                    invalidCount = 0;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // shift dates hit by the week number rollover
        if (dateCode.matches("\\d{6}") && (Integer.parseInt(dateCode.substring(4, 6)) >= 99 || Integer.parseInt(dateCode.substring(4, 6)) < 10)) {
            // This block sits outside the try, so it also runs for non-$G lines and after a failed
            // decode, whenever dateCode holds six digits ending in 99 or in a number below 10. The
            // two-digit year is set as is, moved forward 7168 days (1024 weeks), and written back
            // as ddMMyy with the new year mod 100; every copy of the old date text in outFrame is
            // replaced.
            Calendar c = Calendar.getInstance();
            c.set(Integer.parseInt(dateCode.substring(4, 6)),
                    Integer.parseInt(dateCode.substring(2, 4)) - 1, Integer.parseInt(dateCode.substring(0, 2)));
            c.add(Calendar.DAY_OF_YEAR, 0x1C00);
            String newDateCode = String.format("%02d%02d%02d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.YEAR) % 100);
            outFrame = outFrame.replace(dateCode, newDateCode);
        }
        return outFrame;
    }

    /**
     * Turns "HHMMSS" into seconds since midnight: "123045" gives 12*3600 + 30*60 + 45 = 45045. Any
     * parse or length error returns 0, and each call prints the parsed parts.
     */
    private static int parseSeconds(String time) {
        try {
            int hh = Integer.parseInt(time.substring(0, 2));
            int mm = Integer.parseInt(time.substring(2, 4));
            int ss = Integer.parseInt(time.substring(4, 6));
            System.out.println("hh=" + hh + " mm=" + mm + " ss=" + ss);
            return (hh * 3600) + (mm * 60) + ss;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Inverse of parseSeconds: a negative input is clamped to 0, so points before midnight become
     * "000000" and do not wrap to the previous day. Example: 44997 gives hh 12, mm 29, ss 57, so
     * "122957". Hours are not reduced mod 24.
     */
    private static String formatTime(int time) {
        try {
            if (time < 0) {
                time = 0;
            }
            int hh =  time / 3600;
            String hhString = (hh <= 9 ? "0" + hh : hh + "");
            int mm = (time % 3600) / 60;
            String mmString = (mm <= 9 ? "0" + mm : mm + "");
            int ss = time % 60;
            String ssString = (ss <= 9 ? "0" + ss : ss + "");
            return hhString + mmString + ssString;
        } catch (Exception ex) {
            return "XXXXXX";
        }
    }

    /**
     * Unregisters every worker in Config.clients whose clientId equals ID: its streams are
     * dropped, the socket closed, the thread stopped and the slot cleared. A failing socket close
     * is only logged, and the stop and slot clearing still follow.
     */
    private void disconnectClient(String ID) {

        System.out.println(ID + " is connected\t" + remoteInfo);
        for (int i = 0; i < Config.clients.length; i++) {
            if (Config.clients[i] != null && ID.equals(Config.clients[i].clientId)) {
                try {

                    Config.clients[i].reader = null;
                    Config.clients[i].writer = null;
                    try {
                        Config.clients[i].socket.close();
                        Config.clients[i].socket = null;
                    } catch (Exception e) {
                        System.out.println(ID + " client No close");
                    }
                    Config.clients[i].stop();

                    Config.clients[i] = null;
                    System.out.println("free " + ID);

                } catch (Exception ex) {
                    System.out.println("Exception in free " + ID);

                }
            }
        }
    }

    /**
     * Two-call gate: a frame is stored and published only when the previous call passed pending as
     * true and this call passes updateTrame as true. For an AA frame with 'B' at index 3, the
     * latest-frame key is clientId plus chars 4-6, and the method returns before publishing. Other
     * frames are upserted under clientId and, while MQTT is connected, published to
     * Config.mqttTopic as a JSON object with id and frame.
     */
    public final synchronized void sendFrame(boolean pending, boolean updateTrame) {

        if (sending && updateTrame) {
            if (currentFrame.startsWith("AA") && currentFrame.charAt(3) == 'B') {
                Main.database.upsertLastFrame(clientId + currentFrame.substring(4, 6), currentFrame);
                return;
            }
            Main.database.upsertLastFrame(clientId, currentFrame);

            try {
                if (Main.mqttConnected) {
                    Main.mqttClient.publish(Config.mqttTopic, ("{\"id\": \"" + clientId + "\",\"frame\":\"" + currentFrame + "\"}").getBytes(), 0, false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("Error in publish !!!");
            }
        }
        // Records pending for the next call's gate; the early return above skips this line, so
        // sending then keeps its old value.
        sending = pending;
    }

    private boolean isValidRecord() {
        try {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds the time-setting line: local time as HHmmssddMMyy between "00:AJ+AR=" and "#9999|";
     * processLine sends it on AA07/T007, and run repeats it hourly.
     */
    private static String buildTimeFrame() {
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmssddMMyy");
        Date date = new Date();
        return "00:AJ+AR=" + sdf.format(date) + "#9999|";
    }

    /**
     * Splits an AA01/T001 line on ", " and replaces the puces row for this id with, in column
     * order: the id, field 1 from char 4, field 2 from char 5, and field 0 from char 4, which
     * drops the 4-char prefix such as AA01. Missing fields and database errors are ignored.
     */
    private void insertPuce(String id, String line) {

        try {
            String[] fields = line.split(", ");
            String sql = "REPLACE INTO  puces values ( ? , ? , ? , ? )";
            executePuceStatement(sql, id, fields[1].substring(4), fields[2].substring(5), fields[0].substring(4));
        } catch (Exception ex) {
        }
    }

    /**
     * Binds each value as a string, in order, to the placeholders of sql and runs it, reconnecting
     * first as processLine does. The statement is closed in finally, and errors reach the caller.
     */
    private static void executePuceStatement(String sql, String... values) throws SQLException {
        DatabaseManager database = Main.database;
        if (database.connection != null) {
            if (database.connection.isClosed()) {
                database.connect(false);
            }
        } else {
            database.connect(true);
        }
        PreparedStatement stmt = database.connection.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                stmt.setString(i + 1, values[i]);
            }
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /**
     * Splits on "," with no space, unlike insertPuce, and sets num_puce to field 2 from char 4 for
     * this id; errors are ignored.
     */
    private static void updatePuce(String id, String line) {
        try {
            String[] fields = line.split(",");
            String sql = "update puces set num_puce = ? where id_boitier = ?";
            executePuceStatement(sql, fields[2].substring(4), id);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs decodeFrame on one sample $GU frame and prints the result. The worker gets a null
     * socket, which the constructor only stores, but the shared connection count still goes up.
     */
    public static void main(String args[]) {
        ClientWorker worker = new ClientWorker(null);
        System.out.println(worker.decodeFrame("$GU055600E8000001BC5453010000000000IDD130619"));
    }

}
