/*
 * Serialises a thread's name, id and stack lines into JSON, numbering each line.
 */
package app.radar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadInfo implements Reportable {

  public String threadName;
  public long threadId;
  /**
   * Must be non-null, because toJson calls it without a check.
   */
  public StackLinesSource stackTrace;

  public ThreadInfo(String threadName, long threadId, StackLinesSource stackTrace) {
    this.threadName = threadName;
    this.threadId = threadId;
    this.stackTrace = stackTrace;
  }

  /**
   * Returns null for a null line instead of an object.
   */
  public static JSONObject stackLineToJson(String line, int index) {
    if (line == null) {
      return null;
    }
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("lineId", index);
      jsonObject.put("line", line);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("threadName", threadName);
      json.put("threadId", threadId);

      JSONArray arr = new JSONArray();
      // A null array yields an empty stackList. Numbering starts at 1 and a null line still uses
      // up its number, so for lines a, null, c the ids are 1, 2, 3.
      String[] lines = stackTrace.getStackLines();
      if (lines != null) {
        int index = 1;
        for (String line : lines) {
          arr.put(stackLineToJson(line, index++));
        }
      }
      json.put("stackList", arr);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }
}
