/*
 * An empty result type with no fields and no base class.
 */
package com.renlario.minipos.pub;

public class DisConnectPosResult
{
}
