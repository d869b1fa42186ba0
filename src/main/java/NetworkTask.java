import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkTask implements Runnable {

    GameData data;
    private HttpConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;
    private byte mode;
    byte status;
    private String[] urlParams = new String[11];
    int requestType;
    private byte[] key = new byte[14];
    private int keyIndex;
    private boolean busy;

    public final void run() {
        try {
            if (this.mode == 2) {
                // 检查并初始化URL参数
                if (this.urlParams[0] == null || this.urlParams[0] == "") {
                    // 从游戏数据中提取URL参数
                    for (int i = 0; i < 11; i++) {
                        this.urlParams[i] = "";
                        for (int j = this.data.offsets[i + 191]; j < this.data.offsets[i + 191 + 1]; j++) {
                            this.urlParams[i] = new StringBuffer().append(this.urlParams[i]).append((char) (this.data.bytes[j] & 0xff)).toString();
                        }
                    }
                }
                // 构建基础URL
                String baseUrl = this.urlParams[0];
                String requestTypeStr = new StringBuffer().append("").append(this.requestType).toString();
                String sessionStr = new StringBuffer().append("").append(this.data.sessionId).toString();
                String platformId = "4";
                String dataVersionStr = new StringBuffer().append("").append(this.data.config.dataVersion).toString();
                String extra = "";
                // 位翻转操作
                int flagBits = this.data.flags;
                for (int i = 0; i < 3; i++) {
                    flagBits = (flagBits | (flagBits >> i & 1) << 7 - i) & ~(1 << i);
                }
                String flagsStr = new StringBuffer().append("").append(flagBits).toString();
                String gameIdStr = new StringBuffer().append("").append(this.data.gameId).toString();
                String chan = "0";
                String empty = "";
                String versionStr = new StringBuffer().append("").append(this.data.config.versionCode).toString();
                String chars = "";
                // 生成密钥
                for (int i = 0; i < this.key.length; i++) {
                    this.key[i] = (byte) (baseUrl.charAt(i + 7) ^ this.data.sessionId >> 8 * (i % 4));
                }
                // 生成请求数据
                String payload = "";
                if (this.requestType == 2) {
                    String part = new StringBuffer().append(empty).append(this.data.itemNames[this.data.itemIndex]).toString();
                    payload = new StringBuffer().append(this.urlParams[1]).append(part).toString();
                } else if (this.requestType != 3) {
                    if (this.requestType == 4) {
                        for (int i = 0; i < this.data.itemCount; i++) {
                            chars = new StringBuffer().append(chars).append((char) this.data.charCodes[i]).toString();
                        }
                        payload = new StringBuffer().append(this.urlParams[2]).append(chars).toString();
                    } else if (this.requestType == 7 || this.requestType == 8) {
                        String part = new StringBuffer().append(extra).append(this.data.itemIndex).toString();
                        payload = new StringBuffer().append(this.urlParams[3]).append(part).toString();
                    }
                }
                // 建立HTTP连接
                this.connection = (HttpConnection) Connector.open(new StringBuffer().append(baseUrl).append(this.urlParams[4]).append(requestTypeStr)
                        .append(this.urlParams[5]).append(sessionStr).append(this.urlParams[6]).append(platformId).append(this.urlParams[9]).append(versionStr)
                        .append(this.urlParams[7]).append(dataVersionStr).append(this.urlParams[8]).append(gameIdStr).append(this.urlParams[10]).append(flagsStr)
                        .append("&chan=").append(chan).append(payload).toString());
                this.status = 1;
                // 设置请求头
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Connection", "close");
                this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String property;
                this.connection.setRequestProperty("User-Agent",
                        (property = System.getProperty("microedition.platform")) != null
                        ? new StringBuffer().append(property).append(" ").append("man09").toString() : "man09");
                // 请求类型 11 时发送请求体
                if (this.requestType == 11) {
                    this.connection.setRequestProperty("Content-Length", Integer.toString(this.data.bodyLength));
                    this.output = this.connection.openOutputStream();
                    this.output.write(this.data.bodyBuffer, 0, this.data.bodyLength);
                }
                // 读取响应数据
                this.input = this.connection.openInputStream();
                int length = this.input.read() << 24 | this.input.read() << 16 | this.input.read() << 8 | this.input.read();
                if (length < 0 || length > this.data.bodyBuffer.length) {
                    throw new IOException("Invalid response length: " + length);
                }
                this.keyIndex = 0;
                for (int i = 0; i < length; i++) {
                    this.data.bodyBuffer[i] = (byte) this.readNextByte();
                }
                // 处理游戏数据
                this.data.firstByte = this.data.bodyBuffer[0];
                this.data.state = 1;
                this.data.pos = 0;
                this.data.subPos = 0;
                this.data.processData();
            }
            this.status = 0;
        } // 捕获安全异常
        catch (SecurityException e) {
            this.status = -1;
            e.printStackTrace();
        } // 捕获连接未找到异常
        catch (ConnectionNotFoundException e) {
            this.status = -2;
            e.printStackTrace();
        } // 捕获 I/O 异常
        catch (IOException e) {
            this.status = -5;
            e.printStackTrace();
        } // 捕获其他异常
        catch (Exception e) {
            this.status = -5;
            e.printStackTrace();
        } finally {
            // 关闭输入流
            try {
                if (this.input != null) {
                    this.input.close();
                }
                // 关闭输出流
                if (this.output != null) {
                    this.output.close();
                }
                // 关闭连接
                if (this.connection != null) {
                    this.connection.close();
                }
            } // 捕获关闭资源时可能发生的异常
            catch (Exception e) {
                e.printStackTrace();
            }
            // 重置内部引用
            this.connection = null;
            this.input = null;
            this.output = null;
        }
        // 处理错误状态
        if (this.mode == 2 && this.status < 0) {
            this.data.setStatus(6, true);
        }
    }

    final void startRequest(byte b) {
        busy = false;
        mode = 2;
        status = 2;
        new Thread(this).start(); // 这里会触发 run()
    }


    // 按照 key 对接收到的数据每一个字节进行异或
    private int readNextByte() throws IOException {
        int value = this.input.read();
        if (value < 0) {
            throw new EOFException();
        }
        value ^= this.key[this.keyIndex];
        this.keyIndex = (this.keyIndex + 1) % this.key.length;
        return value;
    }
}
