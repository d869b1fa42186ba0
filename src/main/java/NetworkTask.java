/*
 * Runs one HTTP exchange with a game server on a background thread. startRequest sets status to 2
 * and starts run. run builds a query URL from text fragments stored in the game data plus session,
 * version, game and flag values, and sends it as a POST. It then reads a length-prefixed reply
 * whose bytes are XOR-decoded with a key derived from the base URL and session id. The decoded
 * reply goes into the shared body buffer and the game data processes it, while status reports
 * progress and a failure also sets game-data status 6.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkTask implements Runnable {

    /**
     * Shared game state that supplies every request parameter and receives the decoded reply; it
     * must be set before startRequest, since run dereferences it.
     */
    GameData data;
    private HttpConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    /**
     * run does network work only when this is 2, which startRequest sets.
     */
    private byte mode;
    /**
     * 2 means started, 1 means the connection is open, 0 means finished, -1 means a security
     * refusal, -2 means connection not found, and -5 means any other failure.
     */
    byte status;
    /**
     * Eleven URL fragments built from the game data on the first request and reused afterwards.
     */
    private String[] urlParams = new String[11];
    /**
     * Chooses the payload suffix and whether a body is sent; set it before startRequest.
     */
    int requestType;
    /**
     * Fourteen-byte XOR key, rebuilt on every request.
     */
    private byte[] key = new byte[14];
    /**
     * Position in key for the next decoded byte; it wraps modulo 14.
     */
    private int keyIndex;
    private boolean busy;

    public final void run() {
        NetworkTask self = this;

        try {
            if (self.mode == 2) {
                NetworkTask task = self;
                // 检查并初始化URL参数
                if (self.urlParams[0] == null || task.urlParams[0] == "") {
                    // 从游戏数据中提取URL参数
                    for (int i = 0; i < 11; i++) {
                        task.urlParams[i] = "";
                        // Fragment i spans data.bytes from offsets[191+i] up to but not including
                        // offsets[192+i], so the table needs at least 203 offsets.
                        for (int j = task.data.offsets[i + 191]; j < task.data.offsets[i + 191 + 1]; j++) {
                            // Masking with 0xff maps each byte to a char from 0 to 255, so 0xE9
                            // becomes U+00E9 instead of a negative value.
                            task.urlParams[i] = new StringBuffer().append(task.urlParams[i]).append((char) (task.data.bytes[j] & 0xff)).toString();
                        }
                    }
                }
                // 构建基础URL
                String baseUrl = task.urlParams[0];
                String requestTypeStr = new StringBuffer().append("").append(task.requestType).toString();
                String sessionStr = new StringBuffer().append("").append(task.data.sessionId).toString();
                String platformId = "4";
                String dataVersionStr = new StringBuffer().append("").append(task.data.config.dataVersion).toString();
                String extra = "";
                // 位翻转操作
                int flagBits = task.data.flags;
                for (int i = 0; i < 3; i++) {
                    // Copies bit i into bit 7-i and clears bit i; for example, flags 1 becomes 129
                    // and then 128 at i=0, and stays 128 for i=1 and i=2.
                    flagBits = (flagBits | (flagBits >> i & 1) << 7 - i) & ~(1 << i);
                }
                String flagsStr = new StringBuffer().append("").append(flagBits).toString();
                String gameIdStr = new StringBuffer().append("").append(task.data.gameId).toString();
                String chan = "0";
                String empty = "";
                String versionStr = new StringBuffer().append("").append(task.data.config.versionCode).toString();
                String chars = "";
                // 生成密钥
                for (int i = 0; i < task.key.length; i++) {
                    // Character i+7 of the base URL is XORed with byte i%4 of the session id, so
                    // i=5 uses bits 8 to 15. The base URL needs at least 21 characters, otherwise
                    // charAt throws and the request ends with status -5.
                    task.key[i] = (byte) (baseUrl.charAt(i + 7) ^ task.data.sessionId >> 8 * (i % 4));
                }
                // 生成请求数据
                String payload = "";
                // Type 2 appends an item name, type 4 appends itemCount characters from charCodes,
                // types 7 and 8 append the item index, and type 3 and all other types append
                // nothing.
                if (task.requestType == 2) {
                    String part = new StringBuffer().append(empty).append(task.data.itemNames[task.data.itemIndex]).toString();
                    payload = new StringBuffer().append(task.urlParams[1]).append(part).toString();
                } else if (task.requestType != 3) {
                    if (task.requestType == 4) {
                        for (int i = 0; i < task.data.itemCount; i++) {
                            chars = new StringBuffer().append(chars).append((char) task.data.charCodes[i]).toString();
                        }
                        payload = new StringBuffer().append(task.urlParams[2]).append(chars).toString();
                    } else if (task.requestType == 7 || task.requestType == 8) {
                        String part = new StringBuffer().append(extra).append(task.data.itemIndex).toString();
                        payload = new StringBuffer().append(task.urlParams[3]).append(part).toString();
                    }
                }
                // 建立HTTP连接
                task.connection = (HttpConnection) Connector.open(new StringBuffer().append(baseUrl).append(task.urlParams[4]).append(requestTypeStr)
                        .append(task.urlParams[5]).append(sessionStr).append(task.urlParams[6]).append(platformId).append(task.urlParams[9]).append(versionStr)
                        .append(task.urlParams[7]).append(dataVersionStr).append(task.urlParams[8]).append(gameIdStr).append(task.urlParams[10]).append(flagsStr)
                        .append("&chan=").append(chan).append(payload).toString());
                // Reached only after Connector.open returns without throwing.
                task.status = 1;
                // 设置请求头
                task.connection.setRequestMethod("POST");
                task.connection.setRequestProperty("Connection", "close");
                task.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String property;
                // The platform name is followed by " man09", or "man09" is used alone when the
                // property is null.
                task.connection.setRequestProperty("User-Agent",
                        (property = System.getProperty("microedition.platform")) != null
                        ? new StringBuffer().append(property).append(" ").append("man09").toString() : "man09");
                // 请求类型 11 时发送请求体
                if (task.requestType == 11) {
                    // Only type 11 writes a body, taking bodyLength bytes from the start of the
                    // shared body buffer.
                    task.connection.setRequestProperty("Content-Length", Integer.toString(task.data.bodyLength));
                    task.output = task.connection.openOutputStream();
                    task.output.write(task.data.bodyBuffer, 0, task.data.bodyLength);
                }
                // 读取响应数据
                task.input = task.connection.openInputStream();
                // Big-endian four-byte length, not XOR-decoded; if the stream ends early, a -1
                // makes the result negative and the check below rejects it.
                int length = task.input.read() << 24 | task.input.read() << 16 | task.input.read() << 8 | task.input.read();
                if (length < 0 || length > task.data.bodyBuffer.length) {
                    throw new IOException("Invalid response length: " + length);
                }
                // Every response is decoded starting from key[0].
                task.keyIndex = 0;
                for (int i = 0; i < length; i++) {
                    // readNextByte throws EOFException if the stream ends before length bytes
                    // arrive, which ends the request with status -5.
                    task.data.bodyBuffer[i] = (byte) task.readNextByte();
                }
                // 处理游戏数据
                task.data.firstByte = task.data.bodyBuffer[0];
                // Resets the parse positions before processData reads the new buffer contents.
                task.data.state = 1;
                task.data.pos = 0;
                task.data.subPos = 0;
                task.data.processData();
            }
            // Also reached when mode is not 2, in which case nothing is sent.
            self.status = 0;
        } // 捕获安全异常
        catch (SecurityException e) {
            self.status = -1;
            e.printStackTrace();
        } // 捕获连接未找到异常
        catch (ConnectionNotFoundException e) {
            self.status = -2;
            e.printStackTrace();
        } // 捕获 I/O 异常
        catch (IOException e) {
            self.status = -5;
            e.printStackTrace();
        } // 捕获其他异常
        catch (Exception e) {
            self.status = -5;
            e.printStackTrace();
        } finally {
            // 关闭输入流
            try {
                if (self.input != null) {
                    self.input.close();
                }
                // 关闭输出流
                if (self.output != null) {
                    self.output.close();
                }
                // 关闭连接
                if (self.connection != null) {
                    self.connection.close();
                }
            } // 捕获关闭资源时可能发生的异常
            catch (Exception e) {
                e.printStackTrace();
            }
            // 重置内部引用
            self.connection = null;
            self.input = null;
            self.output = null;
        }
        // 处理错误状态
        if (self.mode == 2 && self.status < 0) {
            // Only mode-2 failures notify the game data.
            self.data.setStatus(6, true);
        }
    }

    final void startRequest(byte b) {
        busy = false;
        mode = 2;
        // Status is set before the thread starts, so a caller polling it sees the request as
        // pending at once.
        status = 2;
        new Thread(this).start(); // 这里会触发 run()
    }


    // 按照 key 对接收到的数据每一个字节进行异或
    private int readNextByte() throws IOException {
        // Returns the next response byte XORed with the current key byte, then moves the key index
        // forward cyclically.
        int value = this.input.read();
        if (value < 0) {
            throw new EOFException();
        }
        value ^= this.key[this.keyIndex];
        this.keyIndex = (this.keyIndex + 1) % this.key.length;
        return value;
    }
}
