/*
 * Maps each field constant to a fixed string key held in its public value field. Most keys are
 * camelCase, but the four ID_FACE entries use snake_case keys. The constructor only stores the
 * key, so each constant keeps one key for the life of the program.
 */
package com.teltatec.did.sdk;

public enum DataField {
    APPLICATION_ID("applicationId"),
    PUSH_TOKEN("pushToken"),
    OS_TYPE("osType"),
    ENTITY_ID("entityId"),
    DATA("data"),
    FIRST_NAME("firstName"),
    MIDDLE_NAME("middleName"),
    LAST_NAME("lastName"),
    GENDER("gender"),
    EXPIRATION_DATE("expirationDate"),
    ID_NUMBER("idNumber"),
    FRONT_IMAGE("frontImage"),
    BACK_IMAGE("backImage"),
    ADDRESS_STREET("addressStreet"),
    ADDRESS_CITY("addressCity"),
    ADDRESS_STATE("addressState"),
    ADDRESS_ZIP("addressZip"),
    COUNTRY("country"),
    ISSUE_DATE("issueDate"),
    WEIGHT("weight"),
    HEIGHT("height"),
    HAIR_COLOR("hairColor"),
    EYE_COLOR("eyeColor"),
    NATIONALITY("nationality"),
    ISSUING_COUNTRY("issuingCountry"),
    PERSONAL_NUMBER("personalNumber"),
    BIRTH_DATE("birthDate"),
    CARD_TYPE("cardType"),
    SELFIE("selfie"),
    ID_FACE_HEIGHT("id_face_height"),
    ID_FACE_WIDTH("id_face_width"),
    ID_FACE_COORDINATE_X("id_face_coordinate_x"),
    ID_FACE_COORDINATE_Y("id_face_coordinate_y"),
    CLAIM("claim");

    /**
     * Gives the key string, which differs from name(): FIRST_NAME.value is "firstName", while
     * FIRST_NAME.name() is "FIRST_NAME".
     */
    public final String value;

    DataField(String value) {
        this.value = value;
    }
}
