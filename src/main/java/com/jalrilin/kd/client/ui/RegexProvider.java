/*
 * Supplies the regular expression that matches a line break.
 */
package com.jalrilin.kd.client.ui;

public interface RegexProvider
{
    String getLineBreakRegex();
}
