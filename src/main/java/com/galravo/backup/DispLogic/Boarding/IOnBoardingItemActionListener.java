/*
 * Contract a page's host activity implements to receive accept and dismiss taps for a type.
 */
package com.galravo.backup.DispLogic.Boarding;

public interface IOnBoardingItemActionListener {

    void onItemAccepted(BoardingItemType boardingItemType);

    void onDismissed(BoardingItemType boardingItemType);
}
