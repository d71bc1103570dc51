package com.obbeno.primeapp.xmlmodels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of a billing package's MSISDN lookup url: a status with its code ("200" when the carrier
 * knows the number) and the subscriber's number.
 */
@Root(strict = false)
public class MSISDN {

    @Element(required = false)
    Status status;

    @Element(required = false)
    String msisdn;

    public Status getStatus() {
        return status;
    }

    public String getMsisdn() {
        return msisdn;
    }

    @Root(strict = false)
    public static class Status {
        @Attribute(required = false)
        String code;

        public String getCode() {
            return code;
        }
    }
}
