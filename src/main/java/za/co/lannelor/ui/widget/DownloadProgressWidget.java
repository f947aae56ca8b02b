/*
 * Declares an empty widget class with no fields or behaviour.
 */
package za.co.lannelor.ui.widget;

public class DownloadProgressWidget {}
