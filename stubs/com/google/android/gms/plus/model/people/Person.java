/*
 * Stand-in for Google+ (play-services-plus, not served; the service is gone): a profile's gender.
 * Nothing creates one here, so sign-in hands on null.
 */
package com.google.android.gms.plus.model.people;

public interface Person {
    final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;

        private Gender() {
        }
    }

    int getGender();
}
