// Stand-in for Google Play services: a Google+ profile (the signed-in account's; see Plus).
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();

    String getBirthday();

    Image getImage();

    int getGender();

    interface Image {
        String getUrl();
    }
}
