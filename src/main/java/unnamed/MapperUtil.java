/*
 * Wraps one shared Jackson ObjectMapper for turning JSON strings or trees into typed objects and
 * for merging a JSON tree into an existing object. Every IOException is logged and rethrown as an
 * unchecked RuntimeException, so callers get either a result or an exception, never null from a
 * failed parse.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class MapperUtil {
	private static ObjectMapper mapper;

	static {
		// The mapper is created once when the class loads and is reused by every method.
		mapper = new ObjectMapper();
	}
	
	public static <T> T parseJsonEntity(String json, Class<T> clazz)
	{
		try 
		{
			return getMapper().readValue(json, clazz);
		}
		catch (IOException e)
		{
			Log.e("MapperUtil", "Failed to parse JSON entity " + clazz.getSimpleName(), e);
			// The checked IOException is wrapped so that callers need no throws clause; the
			// original exception stays as the cause.
			throw new RuntimeException(e);
		}
	}
	
	public static <T> T parseJsonNode(JsonNode jsonNode, Class<T> clazz)
	{
		try 
		{
			return getMapper().readValue(jsonNode, clazz);
		}
		catch (IOException e)
		{
			Log.e("MapperUtil", "Failed to parse JSON entity " + clazz.getSimpleName(), e);
			throw new RuntimeException(e);
		}
	}
	
	public static ObjectMapper getMapper() 
	{
		return mapper;
	}

	public static void updateFromJson(Object object, JsonNode updateNode)
	{
		try 
		{
			// Only the properties present in updateNode are written onto object; fields missing
			// from the node keep their current values.
			getMapper().readerForUpdating(object).readValue(updateNode);
		}
		catch (IOException e)
		{
			Log.e("MapperUtil", "Failed to update by JSON String", e);
			throw new RuntimeException(e);
		}
	}
	
	public static <T> T parseJsonString(String json, Class<T> clazz)
	{
		try 
		{
			return getMapper().readValue(json, clazz);
		}
		catch (IOException e)
		{
			Log.e("MapperUtil", "Failed to parse JSON String " + clazz.getSimpleName(), e);
			throw new RuntimeException(e);
		}
	}
}
