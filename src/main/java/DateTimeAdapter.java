/*
 * Formats a Date as year-month-day and 24-hour time to the second, in the default time zone.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeAdapter {

	public String marshal(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
