/*
 * The URI schemes UriBuilder takes; HTTPS is the only one.
 */
package com.alvero.util.http;

public enum Scheme {
  HTTPS
}
