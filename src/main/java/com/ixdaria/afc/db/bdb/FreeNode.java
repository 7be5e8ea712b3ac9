package com.ixdaria.afc.db.bdb;

import com.alrero.backup.BlockWriter;

import java.text.MessageFormat;

/**
 * <b>FreeNode.java</b>
 * <p>
 * Node which can be reused.
 * <p>
 * <u>Format:</u><code><pre>
 * 0x00: "FreeNode"
 * </pre></code>
 */
final class FreeNode extends Block {
	/**
	 * Tag to recognize free nodes.
	 */
	public static final byte[] FREE_NODE_TAG = "FreeNode".getBytes();

	/**
	 * Length of the free node tag.
	 */
	public static final int FREE_NODE_TAG_LENGTH = FREE_NODE_TAG.length;

	/**
	 * Default constructor
	 * 
	 * @param blockFile
	 *          parent blocks file
	 * @param position
	 *          position
	 */
	public FreeNode( BlockFile blockFile, long position )
	{
		super( blockFile, position, -1, position, //
				position );
	} // end FreeNode

	/**
	 * Type 0 marks a free block; FileHeader uses 1.
	 */
	@Override
	public final byte getBlockType()
	{
		return 0;
	} // end getBlockType

	/**
	 * A free node stores only its tag, so its length is the tag length.
	 */
	@Override
	public final int computeLength( BlockWriter writer )
	{
		writer.writeBytes( FREE_NODE_TAG );

		return writer.getLength();
	}// end computeLength

	/**
	 * The tag alone identifies the block, so there are no fields to read back.
	 */
	@Override
	protected final void onBlocksLoaded()
	{
		// nothing to parse

	} // end onBlocksLoaded

	@Override
	public final String toString()
	{
		String result = null;

		result = MessageFormat.format( "[FreeNode.toString]@{0}", (Object[]) new String[]
				{ Integer.toHexString( hashCode() ) } );

		return result;
	} // end toString
} // end FreeNode
