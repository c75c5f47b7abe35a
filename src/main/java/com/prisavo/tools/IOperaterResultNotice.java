/*
 * Callback contract with separate methods for an operation's success, failure and completion.
 */
package com.prisavo.tools;

public interface IOperaterResultNotice {
	
	/** 成功了 */
	public void onOperaterSuccess();
	
	/** 失败了 */
	public void onOperaterFailure();
	
	/** 完成 */
	public void onOperaterFinish();
}
