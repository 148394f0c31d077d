package LOL_141.sbw_addition.soundlibs.javazoom.spi;

import java.util.Map;

/**
 * Returns a raw Map, so callers cast its keys and values themselves.
 */
public interface PropertiesContainer
{
	/**
	 * This method must return a Map class that contains properties.
	 * @return Map
	 */
	Map properties();
}
