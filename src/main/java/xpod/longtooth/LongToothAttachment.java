package xpod.longtooth;

/**
 * Object given with a request and handed back with its response or event.
 */
public interface LongToothAttachment {
	/**
	 * attachment handling function can be used to check objects
	 * 
	 * @param objs - array of object handled by this function (can be null)
	 * @return result object can be used by caller
	 */
	public Object handleAttachment(Object...objs);
}
