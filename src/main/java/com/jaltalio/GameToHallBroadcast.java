/*
 * Declares an empty interface that has no members at all.
 */
package com.jaltalio;

public interface GameToHallBroadcast
{
}
