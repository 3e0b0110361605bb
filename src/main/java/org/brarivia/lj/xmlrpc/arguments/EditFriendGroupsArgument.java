/*
 * Adds no fields of its own; callers fill the inherited map and setAuth.
 */
package org.brarivia.lj.xmlrpc.arguments;

public class EditFriendGroupsArgument extends BaseArgument {
}
