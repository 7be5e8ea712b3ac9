/*
 * Copies every field of a Jersey content disposition but renders it with name and filename always
 * in double quotes, for example form-data; name="file"; filename="a.txt". Dates and size are kept
 * yet not written.
 */
package com.ixdaria.afc.cloud.onedrive;

import com.sun.jersey.core.header.FormDataContentDisposition;

public final class QuotedFormDataContentDisposition extends FormDataContentDisposition
{

	public QuotedFormDataContentDisposition( FormDataContentDisposition orig )
	{
		super( orig.getType(), orig.getName(), orig.getFileName(), orig.getCreationDate(), orig.getModificationDate(), orig.getReadDate(), orig.getSize() );
	}

	@Override
	protected final StringBuilder toStringBuffer()
	{
		return new StringBuilder() //
	      .append( getType() ) //
	      .append( "; name=" ).append( '\"' ) //
	      .append( getName() ) //
	      .append( '\"' ) //
	      .append( "; filename=" ).append( '\"' ) //
	      .append( getFileName() ) //
	      .append( '\"' );
	}

}
