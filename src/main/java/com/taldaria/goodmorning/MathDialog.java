/*
 * Non-cancelable dialog showing a problem text and taking an integer answer. The caller sets both
 * the problem and the expected solution. The listener is called only after a matching answer
 * dismisses the dialog.
 */
package com.taldaria.goodmorning;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class MathDialog extends Dialog implements View.OnClickListener {
	private EditText answer;
	private TextView problem;
	private int solution;
	private MathDialogListener listener;

	public MathDialog(Context context, MathDialogListener listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.mathproblem);
		setTitle(R.string.solve);

		answer = (EditText) findViewById(R.id.answer);
		Button okButton = (Button) findViewById(R.id.okbutton);
		okButton.setOnClickListener(this);
		problem = (TextView) findViewById(R.id.problem);
		setCancelable(false);
	}

	public void setProblem(String problem) {
		this.problem.setText(problem);
	}

	public void setSolution(int solution) {
		this.solution = solution;
	}

	@Override
	public void onClick(View v) {
		try {
			// Empty or non-numeric input throws NumberFormatException, which is swallowed; wrong
			// and unparseable answers both leave the dialog open without feedback.
			int val = Integer.parseInt(answer.getText().toString());
			if (val == solution) {
				MathDialog.this.dismiss();
				listener.solvedCorrectly();
			}
		} catch (NumberFormatException e) {
		}

	}
	
	public interface MathDialogListener {
		void solvedCorrectly();
	}

}
