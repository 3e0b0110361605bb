/*
 * Lists the HTTP verbs a request can use.
 */
package com.cybetro.lj.data;

public enum RequestMethod {
    GET
    ,POST
    ,PUT
    ,DELETE
}
