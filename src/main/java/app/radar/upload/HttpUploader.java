/*
 * Sends multipart/form-data POST requests. postMultipart opens the connection, then
 * writeFormFields emits one text part per parameter and writeFileParts streams one part per file,
 * and a closing boundary ends the body. A failure in any step is logged and becomes an empty
 * response string rather than an exception. uploadFile wraps this for a single file and reads a
 * JSON code from the reply to decide success.
 */
package app.radar.upload;

import app.device.util.FileUtils;
import app.device.util.Logger;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class HttpUploader {

  /**
   * The file is sent under the form field name "file". Success needs a non-empty reply whose code
   * is exactly 10000; a missing code reads as 0, and malformed JSON or any other throwable gives
   * false.
   */
  public static boolean uploadFile(String requestURL, Map<String, Object> params,File file) {

    boolean uploadSuccess = false;

    try {
      Map<String, File> fileMap = new HashMap<>();
      fileMap.put("file",file);
      String response = postMultipart(requestURL, params, fileMap);

      if (!TextUtils.isEmpty(response)) {
        JSONObject json = new JSONObject(response);
        long code = json.optLong("code");
        if (code == 10000) {
          uploadSuccess = true;
        }
      }
    } catch (Throwable e) {
      Logger.logException(e);
    }

    return uploadSuccess;
  }

  /**
   * Either map may be null or empty, in which case its parts are skipped. Returns the response
   * body on HTTP 200 and an empty string on any other status or failure.
   */
  public static String postMultipart(String requestURL, Map<String, Object> textParams, Map<String, File> fileParams) {
    HttpURLConnection connection = null;
    DataOutputStream out = null;
    BufferedReader reader = null;
    String resultStr = "";
    // A random UUID without hyphens gives 32 lowercase hex characters, so the delimiter is
    // unlikely to occur inside the payload.
    String boundary = UUID.randomUUID().toString().toLowerCase().replaceAll("-", "");

    try {
      URL url = new URL(requestURL);
      connection = (HttpURLConnection) url.openConnection();
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setUseCaches(false);
      connection.setConnectTimeout(10 * 1000);
      connection.setReadTimeout(60 * 1000);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Accept", "*/*");
      connection.setRequestProperty("Connection", "keep-alive");
      connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
      connection.setRequestProperty("Charset", "UTF-8");
      // This boundary must match the one passed to the part writers and used in the closing line.
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

      connection.connect();

      out = new DataOutputStream(connection.getOutputStream());

      writeFormFields(textParams, out, boundary);

      writeFileParts(fileParams, out, boundary);

      // The final delimiter has two trailing hyphens, telling the server that no parts follow.
      String endline = "--" + boundary + "--" + "\r\n";
      out.write(endline.getBytes());
      out.flush();

      Logger.debug("======================响应体=========================");
      Logger.debug("ResponseCode:" + connection.getResponseCode() + ",ResponseMessage:" + connection.getResponseMessage());

      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {//服务端反馈
        InputStream in = connection.getInputStream();
        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuffer strBuf = new StringBuffer();
        String line = null;
        // readLine strips line breaks, so a multi-line body comes back joined without separators.
        while ((line = reader.readLine()) != null) {
          strBuf.append(line);
        }
        Logger.debug("返回报文:" + strBuf.toString());
        resultStr = strBuf.toString();
      } else {
        // Thrown only to reach the shared catch, which logs it and leaves the empty result.
        throw new Exception("Wrong status code");
      }
    } catch (Exception e) {
      Logger.logException(e);

    } finally {
      if (connection != null) {
        connection.disconnect();
      }
      FileUtils.closeAll(out, reader);
    }
    return resultStr;
  }

  /**
   * Each entry becomes one part: delimiter, headers, blank line, value, CRLF. Values are appended
   * as by String.valueOf, so a null value is sent as the text null. The whole block goes out in
   * one write, and only afterwards is the label prepended for the debug log.
   */
  public static void writeFormFields(Map<String, Object> textParams, OutputStream out, String boundary) throws Exception {
    String strFormFieldContent = "请求参数部分:\n";
    try {
      if (textParams != null && !textParams.isEmpty()) {
        StringBuilder strBuf = new StringBuilder();
        Iterator<Map.Entry<String, Object>> iter = textParams.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, Object> entry = iter.next();
          String inputName = entry.getKey();
          Object inputValue = entry.getValue();
          strBuf.append("--").append(boundary).append("\r\n");
          strBuf.append("Content-Disposition: form-data; name=\"").append(inputName).append("\"").append("\r\n");
          strBuf.append("Content-Type: text/plain; charset=utf-8").append("\r\n");
          strBuf.append("Content-Transfer-Encoding: 8bit").append("\r\n");
          strBuf.append("\r\n");
          strBuf.append(inputValue);
          strBuf.append("\r\n");
        }
        out.write(strBuf.toString().getBytes());
        out.flush();
        strBuf.insert(0, strFormFieldContent);
        strFormFieldContent = strBuf.toString();
      } else {
        strFormFieldContent += "空";
      }

      Logger.debug(strFormFieldContent);

    } catch (Exception e) {
      Logger.logException(e);
      // Rethrown wrapped, so postMultipart stops before writing any file parts.
      throw new Exception(e);
    }
  }

  /**
   * For each file this writes the delimiter, then headers naming the map key and the file's own
   * name, then a blank line. The raw bytes follow, copied in 1 MiB chunks, and a CRLF separates
   * them from the next delimiter. Only the headers are collected for the debug log, never the file
   * content.
   */
  public static void writeFileParts(Map<String, File> fileParams, OutputStream out, String boundary) throws Exception {

    FileInputStream in = null;
    String strFilePartContent = "请求上传文件部分:\n";
    try {
      if (fileParams != null && !fileParams.isEmpty()) {
        StringBuilder strBuf = new StringBuilder();
        Iterator<Map.Entry<String, File>> iter = fileParams.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, File> entry = iter.next();
          String inputName = entry.getKey();
          // each file's part header starts empty, so earlier headers are not sent again
          strBuf.setLength(0);
          strBuf.append("--").append(boundary).append("\r\n");
          strBuf.append("Content-Disposition: form-data; name=\"").append(inputName).append("\"; filename=\"").append(entry.getValue().getName()).append("\"").append("\r\n");
          strBuf.append("Content-Type:").append("application/octet-stream;charset=UTF-8").append("\r\n");
          strBuf.append("Content-Transfer-Encoding: 8bit").append("\r\n");
          strBuf.append("\r\n");
          out.write(strBuf.toString().getBytes());//先上传文件阐述内容、大小以及类型
          in = new FileInputStream(entry.getValue());
          //上传文件内容
          byte[] buffer = new byte[1024 * 1024];
          int bytes = 0;
          while ((bytes = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytes);
          }
          out.write("\r\n".getBytes());//多个文件时，二个文件之间加入这个
          out.flush();
          in.close();
          strFilePartContent += strBuf.toString();
        }
      } else {
        strFilePartContent += "空";
      }
      Logger.debug(strFilePartContent);

    } catch (Exception e) {
      Logger.logException(e);
      throw new Exception(e);
    } finally {
      // Closes the last opened file stream if an exception left it open.
      FileUtils.closeAll(in);
    }
  }
}
