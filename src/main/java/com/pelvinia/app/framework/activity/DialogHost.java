/*
 * Marker interface with no members, implemented by DialogActivity.
 */
package com.pelvinia.app.framework.activity;

public interface DialogHost
{
}
