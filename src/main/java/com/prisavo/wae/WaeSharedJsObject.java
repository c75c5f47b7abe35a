/*
 * Singleton JavaScript object type whose cate() is fixed at 3.
 */
package com.prisavo.wae;

public  abstract class WaeSharedJsObject extends WaeSingletonJsObject{
	@Override
	public final int cate(){return 3;}
}
