/*
 * Holds one shared constant, a folder-style name ending in a slash.
 */
package com.prisavo.content;

/** 常量类
 */
public class PrisavoConstants {

    public final static String JAR_NAME = "common_module/";

}
