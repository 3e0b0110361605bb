/*
 * Declares no fields or methods, so its instances carry no data.
 */
package org.brarivia.lj.xmlrpc.results;

public class FriendCheckResult {
}
