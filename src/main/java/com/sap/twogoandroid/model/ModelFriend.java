/*
 * A contact that can be invited as a friend, tagged with its source, with names, lists of phones,
 * emails and addresses, and optional recent and next ride timestamps. equals and hashCode identify
 * a contact by its id together with its source. compareTo orders by primary email, then primary
 * phone, then display name. getDisplayName labels the name with the number of days to the relevant
 * ride, and createFriendsForContactType splits one contact into one copy per email or phone. The
 * avatar Drawable is transient, so it is not carried through serialization.
 */
package com.sap.twogoandroid.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.misc.Misc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ModelFriend implements Serializable, Comparable<ModelFriend> {

	private static final long serialVersionUID = 1L;

	public static enum ContactSource {
		DEVICE, TWOGO, USER
	}

	public static enum ContactType {
		EMAIL, PHONE
	}

	public String id;

	public String firstName;
	public String lastName;

	/**
	 * Index 0 of phones and of emails serves as the primary entry for getPrimaryPhone and
	 * getPrimaryEmail, and through them for compareTo.
	 */
	public List<String> phones = new ArrayList<String>();
	public List<String> emails = new ArrayList<String>();
	public List<String> addresses = new ArrayList<String>();

	/** display name */
	public String displayName;

	/** origin of contact whether contact is from address book, twogo or twogo user */
	public ContactSource source;

	/** avatar of person */
	public transient Drawable image;

	/** image URL of person */
	public String imageURL;

	/** timestamp of object creation **/
	public final long created = System.currentTimeMillis();
	
	/** most recent ride */
	public Long recentRide = null;
	
	/** next scheduled ride */
	public Long nextRide = null;

	/**
	 * Phones are used only when either side lacks an email. If one friend has only an email and
	 * the other only a phone, both fall through to displayName.
	 */
	@Override
	public int compareTo(ModelFriend another) {
		if (getPrimaryEmail() != null && another.getPrimaryEmail() != null) {
			return Misc.compareToIgnoreCase(getPrimaryEmail(), another.getPrimaryEmail());
		} else if (getPrimaryPhone() != null && another.getPrimaryPhone() != null) {
			return Misc.compareToIgnoreCase(getPrimaryPhone(), another.getPrimaryPhone());
		} else {
			return Misc.compareToIgnoreCase(this.displayName, another.displayName);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID=").append(this.id).append('\n');
		sb.append("displayName=").append(this.displayName).append('\n');
		sb.append("firstName=").append(this.firstName).append('\n');
		sb.append("lastName=").append(this.lastName).append('\n');
		sb.append("emails=").append(Arrays.toString(this.emails.toArray())).append('\n');
		sb.append("phones=").append(Arrays.toString(this.phones.toArray())).append('\n');
		sb.append("addresses=").append(Arrays.toString(this.addresses.toArray()));
		return sb.toString();
	}

	public String getPrimaryEmail() {
		return emails.size() > 0 ? emails.get(0) : null;
	}

	public String getPrimaryPhone() {
		return phones.size() > 0 ? phones.get(0) : null;
	}

	/**
	 * Prefers recentRide over nextRide when both are set, and returns null when neither is. Both
	 * days are moved to their start, and the millisecond gap is divided by one day and rounded, so
	 * a 23- or 25-hour gap still counts as one day. A ride yesterday gives -1, and one the day
	 * after tomorrow gives 2.
	 */
	private Long getClosestRideDays() {
		Calendar relevantTime = null;
		if (recentRide != null) {
			relevantTime = CalendarUtil.getCalendar(recentRide);
		} else if (nextRide != null) {
			relevantTime = CalendarUtil.getCalendar(nextRide);
		}
		Long result = null;
		if (relevantTime != null) {
			relevantTime = CalendarUtil.putToBeginningOfDay(relevantTime);
			Calendar now = CalendarUtil.getCalendar();
			now = CalendarUtil.putToBeginningOfDay(now);
			result = Math.round((relevantTime.getTimeInMillis() - now.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
		}
		return result;
	}
	
	/**
	 * Picks a string resource by day offset: -1, 0 and 1 use the yesterday, today and tomorrow
	 * wording. Larger distances pass the day count as a second format argument, as an absolute
	 * value for past rides, so -3 is shown as 3.
	 */
	public String getDisplayName(Context context) {
		Long d = getClosestRideDays();
		if (d == null) {
			return displayName;
		} else if (d == -1) {
			return String.format(context.getString(R.string.invite_friends_display_name_yesterday), displayName);
		} else if (d == 0) {
			return String.format(context.getString(R.string.invite_friends_display_name_today), displayName);
		} else if (d == 1) {
			return String.format(context.getString(R.string.invite_friends_display_name_tomorrow), displayName);
		} else if (d > 1) {
			return String.format(context.getString(R.string.invite_friends_display_name_future), displayName, d);
		} else if (d < -1) {
			return String.format(context.getString(R.string.invite_friends_display_name_past), displayName, Math.abs(d));
		} else {
			return displayName;
		}
	}

	/**
	 * A null or blank term matches every friend. Otherwise the trimmed, lower-cased term is
	 * searched as a substring in the display, first and last names, then in each email and phone.
	 * For example, "ann" matches the last name "Hermann".
	 */
	public boolean matchesSearchTerm(String term) {
		if (term != null) {
			term = term.trim();
			if (0 != term.length()) {
				term = term.toLowerCase(Locale.ENGLISH);
				if ((this.displayName != null ? this.displayName.toLowerCase(Locale.ENGLISH) : "").indexOf(term) != -1) {
					return true;
				}
				if ((this.firstName != null ? this.firstName.toLowerCase(Locale.ENGLISH) : "").indexOf(term) != -1) {
					return true;
				}
				if ((this.lastName != null ? this.lastName.toLowerCase(Locale.ENGLISH) : "").indexOf(term) != -1) {
					return true;
				}
				for (String mail : emails) {
					if (mail.toLowerCase(Locale.ENGLISH).indexOf(term) != -1) {
						return true;
					}
				}
				for (String phone : phones) {
					if (phone.toLowerCase(Locale.ENGLISH).indexOf(term) != -1) {
						return true;
					}
				}
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public boolean hasEmail(String email) {
		for (String s : emails) {
			if (s.toLowerCase(Locale.ENGLISH).indexOf(email.trim().toLowerCase(Locale.ENGLISH)) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when either stored name contains its counterpart, ignoring case. Only the stored names
	 * are trimmed, and an argument must be non-null whenever its stored counterpart is set.
	 */
	public boolean hasName(String firstName, String lastName) {
		return (this.firstName != null && this.firstName.trim().toLowerCase(Locale.ENGLISH).indexOf(firstName.toLowerCase(Locale.ENGLISH)) != -1)
				|| (this.lastName != null && this.lastName.trim().toLowerCase(Locale.ENGLISH).indexOf(lastName.toLowerCase(Locale.ENGLISH)) != -1);
	}

	/**
	 * Returns one copy per email or per phone, each holding only that single entry and sharing id,
	 * source, names, image and ride times. Addresses and imageURL are not copied. A contact with
	 * two emails yields two friends that are equal under equals, because their id and source
	 * match.
	 */
	public List<ModelFriend> createFriendsForContactType(ContactType type) {
		final List<ModelFriend> resultList = new ArrayList<ModelFriend>();

		switch (type) {
		case EMAIL:
			for (String mail : this.emails) {
				ModelFriend friend = new ModelFriend();
				friend.id = this.id;
				friend.displayName = this.displayName;
				friend.firstName = this.firstName;
				friend.lastName = this.lastName;
				friend.source = this.source;
				friend.image = this.image;
				friend.recentRide = this.recentRide;
				friend.nextRide = this.nextRide;
				friend.emails.add(mail);

				resultList.add(friend);
			}
			break;

		case PHONE:
			for (String number : this.phones) {
				ModelFriend friend = new ModelFriend();
				friend.id = this.id;
				friend.displayName = this.displayName;
				friend.firstName = this.firstName;
				friend.lastName = this.lastName;
				friend.source = this.source;
				friend.image = this.image;
				friend.recentRide = this.recentRide;
				friend.nextRide = this.nextRide;
				friend.phones.add(number);

				resultList.add(friend);
			}
			break;

		default:
			// nothing to do
		}

		return resultList;
	}

	/**
	 * Hashes the same two fields that equals compares, id and source, so equal friends share a
	 * hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModelFriend other = (ModelFriend) obj;
		if (!AbstractModelPersistentObject.equals(id, other.id))
			return false;
		else if (source != other.source)
			return false;
		return true;
	}
}
