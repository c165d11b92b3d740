/*
 * Shows UserLog records newest first. The constructor copies the existing records in reverse and
 * then registers for new ones, and each new record is inserted at the top on the Swing event
 * thread.
 */
package mpp.library;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * The runtime log for a list view, newest first, following UserLog as records are written.
 */
public class LogListModel extends AbstractListModel<String> implements UserLog.Listener
{
	private static final long serialVersionUID = 1L;

	private final JList<String> view;
	private final List<String> rows = new ArrayList<String>();

	public LogListModel(JList<String> view)
	{
		this.view = view;
		UserLog.LogRecord[] records = UserLog.getLogRecords();
		for (int i = records.length - 1; i >= 0; i--)
			rows.add(records[i].toString());
		UserLog.addListener(this);
	}

	@Override
	public String getElementAt(int index)
	{
		return rows.get(index);
	}

	@Override
	public int getSize()
	{
		return rows.size();
	}

	@Override
	public void onLogRecord(final UserLog.LogRecord record)
	{
		// Changes rows and fires the model events on the event dispatch thread, where JList reads
		// the model.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				rows.add(0, record.toString());
				fireIntervalAdded(LogListModel.this, 0, 0);
				// Keeps at most UserLog.MAX_RECORDS rows, like UserLog itself, by dropping the
				// oldest row at the bottom.
				if (rows.size() > UserLog.MAX_RECORDS)
				{
					rows.remove(rows.size() - 1);
					fireIntervalRemoved(LogListModel.this, rows.size(), rows.size());
				}
				// Scrolls to the new top row only when the view already shows the top, so a user
				// reading older rows is not moved.
				if (view.getFirstVisibleIndex() <= 1)
					view.ensureIndexIsVisible(0);
			}
		});
	}
}
