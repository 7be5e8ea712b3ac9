package com.alrero.backup;

import com.vmware.vim25.IpPool;
import com.vmware.vim25.IpPoolAssociation;
import com.vmware.vim25.IpPoolIpPoolConfigInfo;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Serializes the settings of a datacenter's IP pool and rebuilds them; write and read keep the
 * same field order. Network associations keep only the network name, which the datacenter
 * resolves to a live network on restore.
 */
public final class IpPoolRecord extends SpecBase {

    private IpPool pool;

    public IpPoolRecord(VmInventoryHelper context, IpPool pool) {
        super(context);
        this.pool = pool;
    }

    /**
     * Returns the held pool, which is null after reading a null marker.
     */
    public final IpPool checksum() {
        return this.pool;
    }

    @Override
    public final void writeTo(DataOutput out) {
        if (writeNonNull(out, pool)) {
            writeString(out, pool.getName());
            writeConfig(out, pool.getIpv4Config());
            writeConfig(out, pool.getIpv6Config());
            writeString(out, pool.getDnsDomain());
            writeString(out, pool.getDnsSearchPath());
            writeString(out, pool.getHostPrefix());
            writeString(out, pool.getHttpProxy());
            IpPoolAssociation[] associations = pool.getNetworkAssociation();
            if (associations == null) {
                writeCount(out, 0);
            } else {
                writeCount(out, associations.length);
                for (IpPoolAssociation association : associations)
                    writeString(out, association.getNetworkName());
            }
        }
    }

    public final void readConfig(DataInput in) {
        if (!readNonNull(in)) {
            pool = null;
            return;
        }
        IpPool p = new IpPool();
        p.setName(readString(in, null));
        p.setIpv4Config(readConfig2(in));
        p.setIpv6Config(readConfig2(in));
        p.setDnsDomain(readString(in, null));
        p.setDnsSearchPath(readString(in, null));
        p.setHostPrefix(readString(in, null));
        p.setHttpProxy(readString(in, null));
        int count = readCount(in);
        if (count > 0) {
            IpPoolAssociation[] associations = new IpPoolAssociation[count];
            for (int i = 0; i < count; i++) {
                associations[i] = new IpPoolAssociation();
                associations[i].setNetworkName(readString(in, null));
            }
            p.setNetworkAssociation(associations);
        }
        pool = p;
    }

    private void writeConfig(DataOutput out, IpPoolIpPoolConfigInfo config) {
        if (writeNonNull(out, config)) {
            writeString(out, config.getSubnetAddress());
            writeString(out, config.getNetmask());
            writeString(out, config.getGateway());
            writeString(out, config.getRange());
            String[] dns = config.getDns();
            writeCount(out, dns == null ? 0 : dns.length);
            for (int i = 0; dns != null && i < dns.length; i++)
                writeString(out, dns[i]);
            writeNullableBoolean(out, config.getDhcpServerAvailable());
            writeNullableBoolean(out, config.getIpPoolEnabled());
        }
    }

    private IpPoolIpPoolConfigInfo readConfig2(DataInput in) {
        if (!readNonNull(in))
            return null;
        IpPoolIpPoolConfigInfo config = new IpPoolIpPoolConfigInfo();
        config.setSubnetAddress(readString(in, null));
        config.setNetmask(readString(in, null));
        config.setGateway(readString(in, null));
        config.setRange(readString(in, null));
        int count = readCount(in);
        if (count > 0) {
            String[] dns = new String[count];
            for (int i = 0; i < count; i++)
                dns[i] = readString(in, null);
            config.setDns(dns);
        }
        config.setDhcpServerAvailable(readNullableBoolean(in, null));
        config.setIpPoolEnabled(readNullableBoolean(in, null));
        return config;
    }
}
