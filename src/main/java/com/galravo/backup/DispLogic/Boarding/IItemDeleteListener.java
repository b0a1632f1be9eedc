/*
 * Callback a selected-item row uses to report a tap on its delete button.
 */
package com.galravo.backup.DispLogic.Boarding;

interface IItemDeleteListener {
    void onItemDeleteClicked(SelectedItem selectedItem);
}
