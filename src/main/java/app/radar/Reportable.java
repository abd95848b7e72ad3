/*
 * Lets a writer turn any implementation into a JSONObject without knowing its concrete type.
 */
package app.radar;

import org.json.JSONObject;

/**
 * Anything that is written out as one JSON object: records and their thread stacks.
 */
public interface Reportable {

  JSONObject toJson();
}
