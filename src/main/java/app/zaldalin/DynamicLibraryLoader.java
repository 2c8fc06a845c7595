/*
 * Loads the native library from the directory of the package's entry assembly when run as a
 * session's start task, and reports a failed load to its callback.
 */
package app.zaldalin;

import android.text.TextUtils;

import core.BaseMessage;
import app.vm.NativeEventListener;

import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.util.Objects;

public final class DynamicLibraryLoader<MessageType extends BaseMessage> implements Runnable {

	public BaseSession<Object> session;

	public MyExportEnvironment environment;
	
	public NativeEventListener callback;
	
	/** 
	 * 创建一个新实例
	 */
	public DynamicLibraryLoader(BaseSession session,MyExportEnvironment environment){
		this.session = session;
		Objects.requireNonNull(session);
		this.environment = environment;
	}
	
	/**
	 * 加载动态库
	 */
	public final int loadLibrary(){
		// Returns 0 on success and 1 when there is no entry assembly or the load fails; an entry
		// of "a/b/main.bin" loads from "a/b/".
		String entryAssembly = environment.getPackageInfo().getEntryAssembly();
		if(TextUtils.isEmpty(entryAssembly)) return 0x01;

		String homeDirectory = new File(entryAssembly).getParent() + "/";
		if (MyExport.loadDynamic(homeDirectory)) { // 加载完成
			return 0x00; // 成功
		}
		
		// 加载失败 则触发事件
		if (null != callback) {
			try {
				callback.onNativeFailed();
			} catch (Exception e) {
			}
		}
		return 0x01;
	}
	
	@Override
	public final void run() {
		Thread.currentThread().getId();
		
		// Does nothing once the session has stopped running.
		if(!session.isRunning()) return;
		
		try {
			loadLibrary();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
