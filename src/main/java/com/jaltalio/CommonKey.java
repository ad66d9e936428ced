/*
 * Declares an empty marker interface with no members or behaviour.
 */
package com.jaltalio;

public interface CommonKey
{
}
