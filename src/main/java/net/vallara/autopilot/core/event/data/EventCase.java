/*
 * Immutable value for one event case, made of a topic id, a case id and a topic type, whose
 * equality and hash prefer the case id and fall back to the topic id.
 */
package net.vallara.autopilot.core.event.data;

import android.text.TextUtils;

public class EventCase
{
	private final String topicId;
	private final String caseId;
	private final String topicType;

	public EventCase(String topicId, String caseId, String topicType)
	{
		this.topicId = topicId;
		this.caseId = caseId;
		this.topicType = topicType;
	}

	public String getCaseId()
	{
		return caseId;
	}

	public String getTopicId()
	{
		return topicId;
	}

	public String getTopicType()
	{
		return topicType;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o instanceof EventCase)
		{
			EventCase anotherCase = (EventCase) o;

			// Two non-empty case ids decide alone, so cases with ids "a" and "a" are equal even
			// with different topics.
			if (!TextUtils.isEmpty(this.caseId) && !TextUtils.isEmpty(anotherCase.caseId))
			{
				return TextUtils.equals(this.caseId, anotherCase.caseId);
			}
			else if (TextUtils.isEmpty(this.caseId) && TextUtils.isEmpty(anotherCase.caseId))
			{
				// When neither has a case id, non-empty topic ids decide; otherwise only the same
				// instance is equal, so a case with no ids differs from a copy of itself.
				if (!TextUtils.isEmpty(this.topicId) && !TextUtils.isEmpty(anotherCase.topicId))
				{
					return TextUtils.equals(this.topicId, anotherCase.topicId);
				}
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Follows equals: the case id hash, then the topic id hash, then the identity hash.
		if (!TextUtils.isEmpty(caseId))
		{
			return caseId.hashCode();
		}
		else if (!TextUtils.isEmpty(topicId))
		{
			return topicId.hashCode();
		}
		return super.hashCode();
	}
}
