/*
 * Declares a class with no fields or methods.
 */
package com.prisavo.tools.net;

public class GetEthernetInfo
{
}
