package LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder;

import java.io.InputStream;

/**
 * 用于自定义 JavaLayer 内部行为的钩子接口，可覆盖资源加载。
 */
public interface JavaLayerHook {
	/**
	 * 将指定资源作为 InputStream 返回。
	 *
	 * @param name 相对文件路径
	 * @return 资源输入流
	 */
	InputStream getResourceAsStream(String name);
}
