/*
 * Builds a string map from an XML resource shaped as a map element holding keyed entry elements,
 * walking it with the pull parser's event loop. The map element picks HashMap or insertion-ordered
 * LinkedHashMap through its linked attribute. Each entry's key and text are held across events
 * until its end tag stores them.
 */
package unnamed;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.obbeno.primeapp.app.ObbenoPrime;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class XmlMapParser {

	private static final String TAG = XmlMapParser.class.getSimpleName();

	/**
	 * XmlMapParser
	 * <map linked="true">
	 * ...
	 * <entry key="key1">value1</entry>
	 * ...
	 * </map>
	 * 
	 * @param context
	 *            - application's context if not applicationContext will be used.
	 * @param xmlResourceId
	 *            - resource id of xml.
	 * @return HashMap if linked="false" (default behavior), otherwise LinkedHashMap (string, string)
	 */
	public static Map<String, String> parseXmlMap(Context context, int xmlResourceId) {

		Map<String, String> map = null;
		if(context == null){
			context = ObbenoPrime.getInstance();
		}
		XmlResourceParser parser = context.getResources().getXml(xmlResourceId);
		try {
			int eventType = parser.getEventType();
			String tag = null;
			String value = null;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					DebugLog.logWarningTag(TAG, "Start document");
				} else if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("map")) {
						boolean linked = parser.getAttributeBooleanValue(null, "linked", false);
						map = linked ? new LinkedHashMap<String, String>() : new HashMap<String, String>();
					} else if (parser.getName().equals("entry")) {
						// An entry without a key aborts the whole parse and returns null.
						tag = parser.getAttributeValue(null, "key");
						if (tag == null) {
							parser.close();
							return null;
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("entry")) {
						// An entry that comes before any map element throws here, and the catch
						// returns null. An entry without text stores a null value, and a repeated
						// key keeps the last value.
						map.put(tag, value);
						tag = null;
						value = null;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Text outside an entry is ignored because tag is null there.
					if (tag != null)
						value = parser.getText();
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			DebugLog.logWarningTagWithError(TAG, "", e);
			map = null;
		}
		return map;
	}
}
