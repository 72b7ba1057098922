/*
 * Compares two users by userName alone, so users with equal names compare as 0 and keep their
 * order in a stable sort.
 */
package snr.keikopos.feature.master

import kotlin.comparisons.compareValues

import snr.keikopos.models.UsersModel

/**
 * Orders users by userName using natural ordering; compareValues puts null names first.
 */
class UserNameComparatorCopy<T> : Comparator<UsersModel> {
    override fun compare(o1: UsersModel, o2: UsersModel): Int = compareValues(o1.userName, o2.userName)
}
