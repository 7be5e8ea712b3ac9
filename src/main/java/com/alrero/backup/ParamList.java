package com.alrero.backup;

/**
 * The parameter list of a server request: FieldLengthParamList, under the name the request
 * classes extend.
 */
public class ParamList extends FieldLengthParamList
{
}
