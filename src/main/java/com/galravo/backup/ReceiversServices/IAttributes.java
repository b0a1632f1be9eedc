package com.galravo.backup.ReceiversServices;

public interface IAttributes {
}
