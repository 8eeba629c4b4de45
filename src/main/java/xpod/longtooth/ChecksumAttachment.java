/*
 * Returns the given string when the hash of its bytes matches checksum, else null.
 */
package xpod.longtooth;

final class ChecksumAttachment implements LongToothAttachment {
	int checksum;
	
	@Override
	public final Object handleAttachment(Object...objs) {
		String tip = null;
		if (objs != null && objs.length > 0) {
			try {
				// A non-string first argument throws here and leaves tip null.
				tip = (String)objs[0];
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		int len = tip == null ? 0 : tip.length();
		if (len <= 0 || IdCodec.hashBytes(tip.getBytes(), 0, len) != checksum)
			return null;
		
		return tip;
	}
}
