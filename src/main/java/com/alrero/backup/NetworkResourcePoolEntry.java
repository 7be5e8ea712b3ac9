/*
 * Holds one distributed-switch network resource pool as a config spec and serializes it. The
 * constructor copies allocation, configVersion, description, key and name from a live pool. write
 * and read move every field except configVersion, so a spec read back has no configVersion until
 * the caller sets it. checksum returns the held spec itself.
 */
package com.alrero.backup;

import com.vmware.vim25.DVSNetworkResourcePool;
import com.vmware.vim25.DVSNetworkResourcePoolAllocationInfo;
import com.vmware.vim25.DVSNetworkResourcePoolConfigSpec;
import com.vmware.vim25.SharesInfo;

import java.io.DataInput;
import java.io.DataOutput;

public final class NetworkResourcePoolEntry extends SpecBase implements VimEnumValues
{
	private DVSNetworkResourcePoolConfigSpec spec;

	public NetworkResourcePoolEntry(VmInventoryHelper helper, DVSNetworkResourcePool pool){
		super(helper);

		// A null pool leaves spec null, and write then records only the null flag.
		spec=pool==null?null:new DVSNetworkResourcePoolConfigSpec();

		if (spec!=null){
			spec.setAllocationInfo(pool.getAllocationInfo());
			spec.setConfigVersion(pool.getConfigVersion());
			spec.setDescription(pool.getDescription());
			spec.setKey(pool.getKey());
			spec.setName(pool.getName());
		}
	}

	public final DVSNetworkResourcePoolConfigSpec checksum(){
		return spec;
	}

	@Override
	public final void writeTo(DataOutput out){
		write(out);
	}

	public final void write(DataOutput out){
		// Each optional object is preceded by a presence flag; read must consume the fields in
		// exactly this order.
		if (writeNonNull(out, spec)){
			DVSNetworkResourcePoolAllocationInfo allocation=spec.getAllocationInfo();

			if (writeNonNull(out, allocation)){
				writeNullableLong(out, allocation.getLimit());

				SharesInfo shares=allocation.getShares();

				if (writeNonNull(out, shares)){
					writeInt(out, shares.getShares());
					writeEnum(out, shares.getLevel());
				}

				writeNullableInt(out, allocation.getPriorityTag());
			}

			writeString(out, spec.getName());
			writeString(out, spec.getKey());
			writeString(out, spec.getDescription());
		}
	}

	public final void read(DataInput in){
		spec=readNonNull(in)?new DVSNetworkResourcePoolConfigSpec():null;

		if (spec!=null){
			DVSNetworkResourcePoolAllocationInfo allocation=readNonNull(in)?new DVSNetworkResourcePoolAllocationInfo():null;

			if (allocation!=null){
				allocation.setLimit(readNullableLong(in, null));

				SharesInfo shares=null;

				if (readNonNull(in)){
					shares=new SharesInfo();

					shares.setShares(readInt(in, 0));

					// The shares level is read as an index into sharesLevels; a negative index
					// gives a null level.
					short index=readIndex(in);

					shares.setLevel(index<0?null:sharesLevels[index]);
				}

				allocation.setShares(shares);
				allocation.setPriorityTag(readNullableInt(in, null));
			}

			spec.setAllocationInfo(allocation);
			spec.setName(readString(in, null));
			spec.setKey(readString(in, null));
			spec.setDescription(readString(in, null));
		}
	}
}
