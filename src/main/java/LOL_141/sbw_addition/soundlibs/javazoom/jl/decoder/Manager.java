package LOL_141.sbw_addition.soundlibs.javazoom.jl.decoder;

/**
 * 控制器管理器（同包最小版）。
 * 当前实现不接入任何控制器（空操作）。
 */
public class Manager {
	// 注册一个控制器（当前为空操作）。
	public void addControl(Control control) {}

	// 移除一个控制器（当前为空操作）。
	public void removeControl(Control control) {}

	// 移除全部控制器（当前为空操作）。
	public void removeAll() {}
}
