/*
 * Row view for one mail recipient: it inflates a name label and a delete button, and reports the
 * stored recipient id to a registered listener when delete is clicked. setRecipient fills the
 * label and id after construction. The listener may be set at any time, because it is read only at
 * click time.
 */
package lt.jalvivia.manodienynas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.jalvivia.manodienynas.utils.OnMailReceiverDeleteClickListener;

/**
 * Used for displaying recipients of a mail.
 * Shows group/teacher title and a button for deleting recipient
 */
public class RecipientLayout extends LinearLayout
{
	private Long id;
	private OnMailReceiverDeleteClickListener onMailReceiverDeleteClickListener;
	
	public RecipientLayout(final Context context)
	{
		super(context);
		
		// Inflation and button wiring are skipped in the layout editor's preview mode.
		if (!isInEditMode())
		{
			initView(context);
		}
	}
	
	public RecipientLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		if (!isInEditMode())
		{
			initView(context);
		}
	}
	
	@SuppressLint("NewApi")
	public RecipientLayout(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		
		if (!isInEditMode())
		{
			initView(context);
		}
	}
	
	/**
	 * Inflates the row into this view itself, so the name and delete views become children that
	 * findViewById on this layout can reach.
	 */
	private void initView(final Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.recipient_layout, this);
		
		Button delete = (Button) findViewById(R.id.delete);
		
		delete.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (onMailReceiverDeleteClickListener != null)
				{
					// Passes the id stored by setRecipient, which is null if that method was never
					// called.
					onMailReceiverDeleteClickListener.onMailReceiverDeleteClick(id);
				}
			}
		});
	}
	
	public void setRecipient(String name, Long id)
	{
		TextView nameView = (TextView) findViewById(R.id.name);
		nameView.setText(name);
		this.id = id;
	}
	
	public void setOnMailReceiverDeleteClickListener(final OnMailReceiverDeleteClickListener onMailReceiverDeleteClickListener)
	{
		this.onMailReceiverDeleteClickListener = onMailReceiverDeleteClickListener;
	}
}
