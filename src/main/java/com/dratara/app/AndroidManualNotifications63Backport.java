/*
 * Empty public class with no members or behaviour here.
 */
package com.dratara.app;

public final class AndroidManualNotifications63Backport
{
}
