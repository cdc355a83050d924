/*
 * Builds one list row per attendance summary. A row shows the course name, the present-to-total
 * ratio as a percentage, a text count, the absent days as HTML, and a bar whose layout weight is
 * that ratio. Course names come from the UserInfo course map by course id, and id 0 is titled as
 * the overall summary. A new row is inflated on every call and convertView is not reused.
 */
package org.weltebex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.weltebex.weltebex.R;
import org.weltebex.models.AttendanceSummary;
import org.weltebex.models.UserInfo;

public class AttendanceAdapter extends ArrayAdapter<AttendanceSummary> {
	private final Context context;
	private final ArrayList<AttendanceSummary> values;
	private final UserInfo userInfo;

	public AttendanceAdapter(Context context,
			ArrayList<AttendanceSummary> values) {
		super(context, R.layout.list_item_attendance, values);

		this.values = values;
		this.context = context;
		this.userInfo = UserInfo.getInstance(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AttendanceSummary curr = values.get(position);
		View rowView = inflater
				.inflate(R.layout.list_item_attendance, parent, false);

		// A null entry yields the bare inflated layout with its default texts.
		if (curr == null) {
			return rowView;
		}

		TextView course = (TextView) rowView.findViewById(R.id.course_name);
		TextView attendance_percentage = (TextView) rowView
				.findViewById(R.id.attendance_percentage);
		TextView attendance_details = (TextView) rowView
				.findViewById(R.id.attendance_details);
		View attendance_progress_bar = (View) rowView
				.findViewById(R.id.attendance_progress_bar);
		LinearLayout absentDetials = rowView.findViewById(R.id.absent_detials);
		TextView absentDays = rowView.findViewById(R.id.absent_days);


		// Id 0 is the overall summary; an id missing from the course map leaves the layout's
		// default course text.
		if (curr.getCourseId() == 0) {
			course.setText("Attendance Summary");
		}

		else if (userInfo.getCourses().get(curr.getCourseId()) != null) {
			course.setText(userInfo.getCourses().get(curr.getCourseId())
					.getName());
		}
		// A zero total gives 0 instead of dividing, since 0/0 in float would be NaN. Present 3 of
		// 4 gives 0.75, shown by "#.#%" as "75%"; present 2 of 3 gives about 0.667, shown as
		// "66.7%".
		Float percentage = Float.valueOf(curr.getTotal()) == 0 ? 0f
				: Float.valueOf(curr.getPresent())
				/ Float.valueOf(curr.getTotal());

		attendance_percentage.setText(MessageFormat.format("{0,number,#.#%}",
				percentage));
		attendance_details.setText("Present " + curr.getPresent()
				+ " out of " + curr.getTotal() + " classes.");

		// A null or empty absent-on string hides the whole absent block, not only the text.
		if (curr.getAbsentOn() != null && !"".equals(curr.getAbsentOn())) {
			absentDays.setText(Html.fromHtml(curr.getAbsentOn()));
		} else {
			absentDetials.setVisibility(View.GONE);
		}

		// Width and height are copied from the bar and the weight is set to the ratio, so the
		// bar's share of the row grows with attendance.
		TableRow.LayoutParams progress_layout = new TableRow.LayoutParams(
				attendance_progress_bar.getLayoutParams().width,
				attendance_progress_bar.getLayoutParams().height, percentage);

		// 4dp vertical and 15dp side margins, converted to pixels for the screen density.
		int margin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
						.getDisplayMetrics());

		int sideMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources()
						.getDisplayMetrics());

		progress_layout.setMargins(sideMargin, margin, sideMargin, margin);

		attendance_progress_bar.setLayoutParams(progress_layout);

		// Below 0.5 is red and 0.5 up to under 0.75 is yellow; 0.75 and above keeps the layout's
		// own background.
		if (percentage < 0.5) {
			attendance_progress_bar
					.setBackgroundColor(Color.parseColor("#FF0000"));
		} else if (percentage < 0.75) {
			attendance_progress_bar
					.setBackgroundColor(Color.parseColor("#FFFF00"));
		}

		return rowView;
	}

}
