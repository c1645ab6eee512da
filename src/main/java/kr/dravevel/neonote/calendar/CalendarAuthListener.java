/*
 * Callback for calendar sign-in: success carries tokens, optionally an email and calendar id, plus
 * an error string; failure carries nothing.
 */
package kr.dravevel.neonote.calendar;

public interface CalendarAuthListener {

  void onSuccess( String token, String refreshToken, String err );
    void onSuccess( String token, String refreshToken ,String email,String calendarId,String err );

  void onFail();
}
