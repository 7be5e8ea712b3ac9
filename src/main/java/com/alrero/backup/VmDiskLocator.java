/*
 * Finds the files that make up one virtual machine on a host file system, starting from the path
 * of its configuration file. The constructor stores that path as the first disk path and works out
 * its parent directory. loadVmFilePaths then reads the key/value configuration, keeps the IDE,
 * SCSI and floppy file entries, and resolves each one against that directory. It follows disk
 * descriptors recursively to their extent, parent and change-tracking files, then reads the
 * snapshot metadata file next to the configuration. The collected paths sit in sorted sets and
 * become FileEntry records through toVmFile; static helpers parse configuration files, XML
 * catalogs, pipe-separated meta strings and UUID segments of inventory paths.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Subclasses supply load and listDisks. VmConstants provides the debugEnabled6 flag that gates all
 * the console tracing here.
 */
public abstract class VmDiskLocator implements VmConstants
{
    /**
     * loadVmFilePaths sets this when an IDE or SCSI entry has deviceType rawDisk. Nothing resets
     * it, so it stays true across later loads.
     */
    private boolean hasRawDisk = false;
    protected VMHostBase fileSystem;
    protected String parentDirectory;
    protected String vmxPath;
    /**
     * Set to 1 when the configuration path starts with "[", the bracketed datastore form;
     * otherwise 0. Only isDatastorePath reads it.
     */
    private int datastoreFlag = 0;

    /**
     * The constructor seeds this with the configuration file, so getDiskFiles always includes it.
     * collectSnapshotFiles checks it so a snapshot or memory file already listed here is not added
     * twice.
     */
    protected SortedSet<FilePath> diskPaths = new TreeSet<FilePath>();
    /**
     * Filled by loadVmFilePaths, which clears it first, with disk, floppy, extent and snapshot
     * files. Entries that FilePath's ordering treats as equal collapse into one.
     */
    private SortedSet<FilePath> deltaDisks = new TreeSet<FilePath>();
    /**
     * May be null; each info event below checks for that first.
     */
    private GeneralEvent eventListener = null;
    protected String vmName = null;
    protected String vmId = null;
    protected String vmDirectory = null;
    protected String escapedName = null;

    /**
     * matches() is used, so the whole key must fit, for example "ide0:1.fileName";
     * "ide0:1.fileName2" does not match.
     */
    protected static final Pattern ideDiskFilePattern = Pattern.compile("ide\\d+:\\d+\\.fileName");
    protected static final Pattern scsiDiskFilePattern = Pattern.compile("scsi\\d+:\\d+\\.fileName");
    private static Pattern floppyFilePattern = Pattern.compile("floppy\\d+\\.fileName");
    /**
     * Mode keys for either bus, such as "scsi0:1.mode"; only getIndependentDisks uses this.
     */
    private static Pattern diskModePattern = Pattern.compile("(scsi|ide)\\d+:\\d+\\.mode");
    /**
     * Snapshot disk keys in the snapshot metadata file, for example "snapshot0.disk1.fileName".
     */
    private static Pattern snapshotDiskFilePattern = Pattern.compile("snapshot\\d+\\.disk\\d+\\.fileName");
    /**
     * Lower-case "filename", so "snapshot0.filename" matches this pattern and not the disk pattern
     * above, because matching is case-sensitive.
     */
    private static Pattern snapshotFileNamePattern = Pattern.compile("snapshot\\d+\\.filename");
    /**
     * A dash followed by exactly six digits, such as "-000001"; normalizeVmdkName strips these.
     */
    private static final Pattern numericSuffixPattern = Pattern.compile("-\\d{6}");
    /**
     * A dash, one word character, then three digits, such as "-s001"; normalizeVmdkName strips
     * these.
     */
    private static final Pattern alphaSuffixPattern = Pattern.compile("-\\w\\d{3}");

    /**
     * Five groups of 8-4-4-4-12 word characters; \w also accepts letters beyond hex and
     * underscores.
     */
    private static final Pattern uuidPattern = Pattern.compile("\\w{8}(-\\w{4}){3}-\\w{12}");

    /**
     * Delegates with a null listener, so info events are dropped.
     */
    protected VmDiskLocator(String vmxPath, VMHostBase fileSystem)
    {
        this(vmxPath, fileSystem, null);
    }

    protected VmDiskLocator(String vmxPath, VMHostBase fileSystem, GeneralEvent eventListener)
    {
        this.vmxPath = vmxPath;
        if (vmxPath.startsWith("["))
        {
            datastoreFlag = 1;
        }
        // fileSystem must be assigned before getParentPath runs, because getParentPath asks it for
        // the separator.
        this.fileSystem = fileSystem;
        // Everything before the last separator; if the path has no separator, the whole path is
        // used.
        parentDirectory = getParentPath(vmxPath);
        diskPaths.add(new FilePath(vmxPath));
        this.eventListener = eventListener;
    }

    public abstract void load()
            throws VmException;

    public abstract ArrayList<FileEntry> listDisks();

    /**
     * Returns "" rather than null. Nothing in this class assigns vmName.
     */
    public final String getVmName()
    {
        if (vmName != null)
        {
            return vmName;
        }
        return "";
    }

    /**
     * Percent-encodes both kinds of slash so the directory fits in one path segment; "a/b\c"
     * becomes "a%2fb%5cc". It is built from the directory, not from the escapedName field.
     */
    public final String getEscapedName()
    {

        String result = getVmDirectory();
        result = StringUtil.replace(result, "/", "%2f");
        result = StringUtil.replace(result, "\\", "%5c");
        return result;
    }

    public final String getVmDirectory()
    {
        if (vmDirectory != null)
        {
            return vmDirectory;
        }
        return "";
    }

    public final String getVmxPath()
    {
        return vmxPath;
    }


    /**
     * The configuration file goes through the same toVmFile conversion as any disk.
     */
    public final FileEntry getVmFile()
    {
        FilePath vmxPath = new FilePath(this.vmxPath);
        return toVmFile(vmxPath);
    }

    /**
     * Builds a new set on each call, so callers cannot change diskPaths through it.
     */
    public final SortedSet<FileEntry> getDiskFiles()
    {
        SortedSet<FileEntry> rst = new TreeSet<FileEntry>();
        for (Iterator<FilePath> i$ = diskPaths.iterator(); i$.hasNext();)
        {
            FilePath diskPath = (FilePath) i$.next();
            rst.add(toVmFile(diskPath));
        }
        return rst;
    }

    /**
     * Empty until loadVmFilePaths has filled deltaDisks.
     */
    public final SortedSet<FileEntry> getDeltaFiles()
    {
        SortedSet<FileEntry> rst = new TreeSet<FileEntry>();
        for (Iterator<FilePath> i$ = deltaDisks.iterator(); i$.hasNext();)
        {
            FilePath deltaPath = (FilePath) i$.next();
            rst.add(toVmFile(deltaPath));
        }
        return rst;
    }

    /**
     * Overridable, while getDirectoryName is final; both return the VM name, or "".
     */
    public String getName()
    {
        return getVmName();
    }

    public final String getDirectoryName()
    {
        return getVmName();
    }

    public final VMHostBase getFileSystem()
    {
        return fileSystem;
    }

    /**
     * Compares the part of path after the last separator with the same part of each delta disk,
     * skipping the entry whose full name equals path. With separator "/", "/a/disk.vmdk" is a
     * duplicate when deltaDisks holds "/b/disk.vmdk".
     */
    public final boolean isDuplicateDisk(String path)
    {
        String name = getBaseName(path);
        if (name == null)
        {
            return false;
        }

        String path2, name2;
        for (Iterator<FilePath> i$ = deltaDisks.iterator(); i$.hasNext();)
        {
            FilePath path2_ = (FilePath) i$.next();
            path2 = path2_.getName();
            name2 = getBaseName(path2);
            if (path2.equals(path))
            {
                continue;
            }
            if (name.equals(name2))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the configuration file to the temporary file's absolute path by renaming it on the
     * host.
     */
    public final void saveConfigFile(String sConfigFilePath, File fTmpFile)
    {
        try
        {
            if (VmConstants.debugEnabled6)
            {
                System.out.println(LogUtil.getLogPrefix() + "[GuestVM.saveVmConfigFile] sConfigFilePath=" + sConfigFilePath + " fTmpFile=" + fTmpFile);
            }

            // If a temporary copy already exists, nothing is renamed, so an earlier saved copy is
            // not overwritten.
            if (fTmpFile.exists())
            {
                return;
            }
            try
            {
                fileSystem.renameFile(sConfigFilePath, fTmpFile.getAbsolutePath());
            }
            catch (Exception e)
            {
                // the file system passes on IOException without declaring it
                if (!(e instanceof IOException))
                {
                    // Anything other than an IOException leaves unchanged.
                    throw e;
                }
                String msg = "[GuestVM.saveVmConfigFile] Failed to save " + sConfigFilePath + " to " + fTmpFile.getAbsolutePath();
                // An IOException is wrapped in a VmException that names both paths and keeps the
                // original as its cause.
                VmException ie = new VmException(msg);
                ie.initCause(e);
                throw ie;
            }
        }
        catch (Throwable t)
        {
            // Lets checked exceptions out even though no throws clause is declared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads key=value lines with the given charset. If the file declares ".encoding" with a
     * different charset, it reads the file again with that one and returns the second map. For
     * example, a first pass in UTF-8 that finds .encoding = "windows-1252" leads to a second pass
     * in windows-1252, which then finds a match and stops.
     */
    public static Map<String, String> readConfigMap(VMHostBase fileSystem, String sConfigFilePath, String sRawEncoding)
    {
        try
        {
            String ENCODING_KEY = ".encoding";
            Map<String, String> vmxMap = new HashMap<String, String>(128);
            // The whole file is read before the encoding check, and the reader is closed in
            // finally even when a read fails.
            BufferedReader br = new BufferedReader(new InputStreamReader(fileSystem.openInputStream(sConfigFilePath), sRawEncoding));
            try
            {
                if (VmConstants.debugEnabled6)
                {
                    System.out.println(LogUtil.getLogPrefix() + "[GuestVM.loadVmConfigFile] Start reading config from '" + sConfigFilePath + "'");
                }
                String line;
                while ((line = br.readLine()) != null)
                {
                    if (VmConstants.debugEnabled6)
                    {
                        System.out.println(line);
                    }
                    // Splits at the first '=', so values may themselves contain '='. Lines with no
                    // '=' are skipped.
                    int index = line.indexOf("=");
                    if (index == -1)
                    {
                        continue;
                    }
                    String key = line.substring(0, index);
                    String value = line.substring(index + 1);

                    // Keys and values are trimmed, and the value goes through
                    // StringUtil.removePrefix and removeSuffix with a double quote. In the
                    // HashMap, a later line with the same key replaces an earlier one.
                    vmxMap.put(
                            key.trim(),
                            StringUtil.removeSuffix(StringUtil.removePrefix(value.trim(), "\""), "\""));
                }
            }
            finally
            {
                br.close();
            }
            if (VmConstants.debugEnabled6)
            {
                System.out.println(LogUtil.getLogPrefix() + "[GuestVM.loadVmConfigFile] End reading config from '" + sConfigFilePath + "'");
            }
            String sFileEncoding = vmxMap.get(ENCODING_KEY);
            if (sFileEncoding != null)
            {
                // A second pass happens only when the declared charset differs from the one just
                // used.
                if (!sRawEncoding.equals(sFileEncoding))
                {
                    vmxMap = readConfigMap(fileSystem, sConfigFilePath, sFileEncoding);
                }
            }
            return vmxMap;
        }
        catch (Throwable t)
        {
            // Failures, including an IOException when opening or reading, leave unchecked.
            throw sneakyThrow(t);
        }
    }

    /**
     * Parses an XML file as UTF-8 with SAX, and VmxCatalogHandler fills vmMap. External general
     * entities, external parameter entities and external DTD loading are all switched off before
     * the parser is created.
     */
    public static Map<String, String> parseXmlMap(VMHostBase fileSystem, String vmxPath)
            throws IOException
    {

        if (VmConstants.debugEnabled6)
        {
            System.out.println(LogUtil.getLogPrefix() + "[GuestVM.parseRecentList] Start reading config from '" + vmxPath + "'");
        }
        Map<String, String> vmMap = new HashMap<String, String>(128);
        // If opening the stream fails, the exception leaves before any parsing starts.
        InputStream is = new BufferedInputStream(fileSystem.openInputStream(vmxPath));
        try
        {
            Reader reader = new InputStreamReader(is, "UTF-8");
            try
            {
                InputSource inputSource = new InputSource(reader);
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser saxParser = spf.newSAXParser();

                VmxCatalogHandler vmCatalogHandler = new VmxCatalogHandler(vmMap);

                saxParser.parse(inputSource, vmCatalogHandler);
            }
            finally
            {
                reader.close();
            }
        }
        catch (Throwable t)
        {
            // Parse and read failures are printed and swallowed, so the caller gets whatever
            // entries the handler added before the failure.
            t.printStackTrace();
        }
        finally
        {
            // Only this close, or the open above, can throw the declared IOException.
            is.close();
        }

        return vmMap;
    }

    public static final boolean isAbsolutePath(String path)
    {
        // Covers the bracketed datastore form, Unix paths starting with "/", and drive-letter
        // paths such as "C:\vm". A path that starts with neither '[' nor '/' must have at least
        // two characters, or charAt(1) throws.
        if ((path.startsWith("[")) || (path.startsWith("/")) || (path.charAt(1) == ':'))
        {
            return true;
        }
        return false;
    }

    public static String extractEncoding(String line)
    {

        // All spaces are removed first, so `encoding = "UTF-8"` and `encoding="UTF-8"` give the
        // same result.
        String text = StringUtil.replace(line, " ", "");

        if (text.contains("encoding="))
        {
            // Takes the text after the first '=' in the line. The value then goes through
            // StringUtil.removePrefix and removeSuffix with a double quote.
            String encoding = text.substring(text.indexOf("=", 0) + 1);
            return StringUtil.removeSuffix(StringUtil.removePrefix(encoding, "\""), "\"");
        }
        // null means the line has no encoding declaration.
        return null;
    }

    /**
     * First pass over a disk descriptor, only to find its charset. It returns an empty list when
     * the stream is null or the "# Disk DescriptorFile" marker is not found, which happens with a
     * data extent that is not a descriptor. Otherwise parseExtentPaths reads the file again with
     * the charset found, or with UTF-8.
     */
    private List<String> readExtentFilePaths(String filePath)
            throws IOException
    {

        String encoding = "UTF-8";
        InputStream is = fileSystem.openInputStream(filePath);
        if (is == null)
        {
            return new ArrayList<String>(30);
        }
        byte[] buffer = new byte[4096];
        // Only what this one read returns is scanned, so a marker or encoding line beyond it is
        // not seen.
        is.read(buffer, 0, buffer.length);
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer), encoding));

        boolean foundDescriptorFile = false;
        try
        {
            if (VmConstants.debugEnabled6)
            {
                System.out.println(LogUtil.getLogPrefix() + "[GuestVM.getExtentFilePaths] Start reading vmdk file from '" + filePath + "'");
            }
            String line;
            while ((line = br.readLine()) != null)
            {
                // Lines are ignored until the descriptor marker appears.
                if (!foundDescriptorFile)
                {
                    if (line.contains("# Disk DescriptorFile"))
                    {
                        foundDescriptorFile = true;
                    }
                    continue;
                }

                String tempEncoding = extractEncoding(line);
                if (tempEncoding != null)
                {
                    encoding = tempEncoding;
                    // The first encoding declaration after the marker wins.
                    break;
                }
            }
        }
        finally
        {
            br.close();
            is.close();
        }
        if (foundDescriptorFile)
        {
            return parseExtentPaths(filePath, encoding);
        }
        return new ArrayList<String>(30);
    }

    /**
     * Second pass over the descriptor. The value of any parentFileNameHint= or changeTrackPath=
     * line is collected. Extent file names are collected from the lines after "# Extent
     * description". The returned strings are still relative or absolute exactly as written.
     */
    private List<String> parseExtentPaths(String filePath, String encoding)
            throws IOException
    {
        ArrayList<String> result = new ArrayList<String>(30);
        InputStream is = fileSystem.openInputStream(filePath);
        byte[] buffer = new byte[4096];
        try
        {
            int bytesRead = is.read(buffer, 0, buffer.length);
            // Only the bytes actually read are decoded, in the charset found by the first pass.
            BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer, 0, bytesRead), encoding));
            try
            {
                if (VmConstants.debugEnabled6)
                {
                    System.out.println(LogUtil.getLogPrefix() + "[GuestVM.getExtentFilePaths] Start reading vmdk file from '" + filePath + "'");
                }
                String line;
                boolean parentFileNameHint = false;
                boolean inComment = false;
                while ((line = br.readLine()) != null)
                {
                    if (VmConstants.debugEnabled6)
                    {
                        System.out.println(line);
                    }
                    // This check runs before the section and comment checks, so these lines count
                    // wherever they appear in the chunk.
                    if (line.contains("parentFileNameHint=") || line.contains("changeTrackPath="))
                    {
                        String v = line.substring(line.indexOf("=") + 1);
                        result.add(StringUtil.removeSuffix(StringUtil.removePrefix(v.trim(), "\""), "\""));
                    }
                    if (inComment)
                    {
                        continue;
                    }
                    // The flag named parentFileNameHint turns true at the extent header. Until
                    // then, lines only feed the hint and track check above.
                    if (!parentFileNameHint)
                    {
                        if (line.contains("# Extent description"))
                        {
                            parentFileNameHint = true;
                        }
                        continue;
                    }
                    int index = line.indexOf("#", 0);
                    // The first later line containing '#' ends extent parsing for good; only the
                    // hint and track check keeps running.
                    if (index != -1)
                    {
                        inComment = true;
                        continue;
                    }

                    StringTokenizer tokenizer = new StringTokenizer(line, " ");
                    // Extent lines need at least four space-separated fields; blank and shorter
                    // lines are skipped.
                    if ((tokenizer.countTokens() <= 3) || (!tokenizer.hasMoreTokens()))
                    {
                        continue;
                    }
                    // Switching the delimiter to newline before any token is taken returns the
                    // whole line. For example, `RW 4192256 SPARSE "disk-s001.vmdk"` yields
                    // disk-s001.vmdk after the quote handling below.
                    String file = tokenizer.nextToken("\n");
                    index = file.indexOf("\"");
                    if (index >= 0)
                    {
                        file = file.substring(index + 1);
                        index = file.indexOf("\"");
                        if (index >= 0)
                        {
                            file = file.substring(0, index);
                        }
                    }
                    // A line with no quotes is added whole; an empty quoted name is dropped.
                    if (!"".equals(file))
                    {
                        result.add(file);
                    }
                }
            }
            finally
            {
                if (VmConstants.debugEnabled6)
                {
                    System.out.println(LogUtil.getLogPrefix() + "[GuestVM.getExtentFilePaths] End reading vmdk file from '" + filePath + "'");
                }
                br.close();
            }
        }
        finally
        {
            is.close();
        }
        return result;
    }

    public final String getVmId()
    {
        return vmId;
    }

    /**
     * A null id counts as unregistered. Nothing in this class assigns vmId.
     */
    public final boolean isUnregistered()
    {
        return vmId == null;
    }

    /**
     * Calls the subclass's listDisks on each call; no result is cached.
     */
    public final Collection<FileEntry> getDiskCollection()
    {
        return listDisks();
    }

    /**
     * Text after the last separator, or the whole path when there is none; the result is never
     * null.
     */
    private String getBaseName(String path)
    {
        int index = path.lastIndexOf(fileSystem.getSnapshotSeparator(this));
        if (index == -1)
        {
            return path;
        }
        return path.substring(index + 1);
    }

    /**
     * With separator "/", "/vm/a.vmdk" gives "/vm". A path with no separator is returned whole,
     * not as "".
     */
    protected final String getParentPath(String path)
    {
        int index = path.lastIndexOf(fileSystem.getSnapshotSeparator(this));
        if (index == -1)
        {
            return path;
        }
        return path.substring(0, index);
    }

    /**
     * Reduces a disk name to its base form. Example: "disk-000002-delta.vmdk" loses ".vmdk", then
     * "-delta" to give "disk-000002". The loop then strips "-000002", leaving "disk", and ".vmdk"
     * is added back, giving "disk.vmdk". A name without ".vmdk" is returned unchanged.
     */
    public static String normalizeVmdkName(String sPath)
    {
        if (VmConstants.debugEnabled6)
        {
            System.out.println(LogUtil.getLogPrefix() + "[GuestVM.getVMDiskSelectionName] sPath=" + sPath);
        }
        String path = sPath;
        String vmdk = ".vmdk";
        int index_vmdk = path.lastIndexOf(vmdk);

        if (index_vmdk != -1)
        {
            path = path.substring(0, index_vmdk);
            String d = "-delta";
            // Only one of the two is removed, and "-delta" is checked first. "data-flat.vmdk"
            // becomes "data.vmdk".
            int index = path.lastIndexOf(d);
            if (index != -1)
            {
                path = path.substring(0, index);
            }
            else
            {
                String f = "-flat";
                int index_ = path.lastIndexOf(f);
                if (index_ != -1)
                {
                    path = path.substring(0, index_);
                }
            }
            String n = "-";
            index = path.lastIndexOf(n);
            // Strips stacked suffixes from the right: "disk-s001-000001" loses "-000001", then
            // "-s001". It stops at the first dash part that fits neither pattern, so "my-disk"
            // keeps its dash.
            while (index != -1)
            {
                String dash = path.substring(index);
                if (alphaSuffixPattern.matcher(dash).matches())
                {
                    path = path.substring(0, index);
                    index = path.lastIndexOf(n);
                }
                else if (numericSuffixPattern.matcher(dash).matches())
                {
                    path = path.substring(0, index);
                    index = path.lastIndexOf(n);
                }
                else
                {
                    break;
                }
            }
            path = path + vmdk;
            return path;
        }
        return sPath;
    }

    /**
     * A name starting with "[" is kept as sVmdkPath, and toDatastorePath gives sPath; any other
     * name is kept as sPath, and resolveFilePath gives sVmdkPath. The entry's last field joins the
     * VM name and the normalized file name: VM "web" with "disk-000001.vmdk" gives
     * "web/disk.vmdk", or "/disk.vmdk" when no name is set.
     */
    public final FileEntry toVmFile(FilePath filePath)
    {
        String path = filePath.getName();
        String canonicalPath = filePath.getAlias();

        if (VmConstants.debugEnabled6)
        {
            System.out.println(LogUtil.getLogPrefix() + "[GuestVM.getVMFile] sPath=" + path);
        }
        String sPath = null;
        String sVmdkPath = null;
        if (path.startsWith("["))
        {
            sVmdkPath = path;
            sPath = fileSystem.toDatastorePath(sVmdkPath);
        }
        else
        {
            sPath = path;
            sVmdkPath = fileSystem.resolveFilePath(sPath);
        }
        if (!canonicalPath.startsWith("["))
        {
            canonicalPath = fileSystem.resolveFilePath(canonicalPath);
        }
        // The file name is taken after converting to forward slashes, so Windows-style paths split
        // correctly too.
        String unixPath = VMHostBase.toUnixPath(sPath);
        int index = unixPath.lastIndexOf("/");
        String fileName = index == -1 ? unixPath : unixPath.substring(index + 1);
        String vmdkName = normalizeVmdkName(fileName);

        return new FileEntry(fileName, sPath, sVmdkPath, normalizeVmdkName(canonicalPath), getVmName() + "/" + vmdkName);
    }

    /**
     * Returns the first '/'-separated segment that is a UUID-like value alone, or one preceded by
     * the VM or template key prefix. It returns "" when no segment fits, and returns path itself
     * only when the split yields no parts.
     */
    public static String findUuidSegment(String path)
    {

        String[] parts = StringUtil.split(path, "/");
        String result = path;
        if (parts.length == 0)
        {
            return result;
        }
        for (String seg : parts)
        {
            if (uuidPattern.matcher(seg).matches())
            {
                return seg;
            }
            else if (Pattern.compile(getVmPrefix() + "\\w{8}(-\\w{4}){3}-\\w{12}").matcher(seg).matches())
            {
                return seg;
            }
            else if (Pattern.compile(getVmTemplatePrefix() + "\\w{8}(-\\w{4}){3}-\\w{12}").matcher(seg).matches())
            {
                return seg;
            }
        }
        return "";
    }

    /**
     * The key VmInventoryHelper builds for the Vm type with an empty id, used here as a prefix.
     */
    private static String getVmPrefix()
    {
        return VmInventoryHelper.buildPathKey(InventoryType.Vm.toString(), "");
    }

    /**
     * The same construction for the VmTemplate type.
     */
    private static String getVmTemplatePrefix()
    {
        return VmInventoryHelper.buildPathKey(InventoryType.VmTemplate.toString(), "");
    }

    /**
     * Returns the matched segment without its VM or template prefix, so both prefixed forms reduce
     * to the bare UUID; returns "" when nothing matched.
     */
    public static String stripVmPrefix(String path)
    {

        String result = findUuidSegment(path);
        if ((result != null) && (!"".equals(result)))
        {
            String vmPrefix = getVmPrefix();
            String vmTemplatePrefix = getVmTemplatePrefix();
            if (result.startsWith(vmPrefix))
            {
                result = StringUtil.removePrefix(result, vmPrefix);
            }
            else if (result.startsWith(vmTemplatePrefix))
            {
                result = StringUtil.removePrefix(result, vmTemplatePrefix);
            }
        }
        return result;
    }

    /**
     * Rereads the configuration and collects every disk whose mode value contains "independent",
     * plus the existing extent, hint and tracking files named in its descriptor. Unlike
     * collectExtentFiles, this goes only one level deep and applies no exclusion list. The order
     * follows HashMap iteration, not the order in the file.
     */
    public ArrayList<String> getIndependentDisks()
            throws IOException
    {

        if (VmConstants.debugEnabled6)
        {
            System.out.println(LogUtil.getLogPrefix() + "[GuestVM.getIndependentDisks]");
        }
        ArrayList<String> disks = new ArrayList<String>(8);

        // The stored path is converted with toDatastorePath before it is opened.
        String vmxPath = fileSystem.toDatastorePath(this.vmxPath);
        Map<String, String> configuration = readConfigMap(fileSystem, vmxPath, "UTF-8");

        for (Iterator<Map.Entry<String, String>> i$ = configuration.entrySet().iterator(); i$.hasNext();)
        {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) i$.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            if (diskModePattern.matcher(key).matches())
            {
                int index = value.indexOf("independent");
                if (index == -1)
                {
                    continue;
                }
                // "scsi0:1.mode" gives the base "scsi0:1", whose file key is "scsi0:1.fileName". A
                // mode with no file entry is skipped.
                String base = StringUtil.removeSuffix(key, ".mode");
                String diskPath = (String) configuration.get(base + ".fileName");
                if (diskPath == null)
                {
                    continue;
                }
                if (!isAbsolutePath(diskPath))
                {
                    // Relative names are joined to the configuration file's directory with the
                    // host's separator.
                    diskPath = parentDirectory + fileSystem.getSnapshotSeparator(this) + diskPath;
                }
                String path = fileSystem.resolveFilePath(diskPath);
                // Disks that do not exist on the host are skipped, together with their extents.
                if (!fileSystem.fileExists(path))
                {
                    continue;
                }

                disks.add(path);
                String parentVmdkPath = getParentPath(path);

                List<String> extentFilePaths = readExtentFilePaths(path);

                for (Iterator<String> i$2 = extentFilePaths.iterator(); i$2.hasNext();)
                {
                    String extentFilePath = (String) i$2.next();
                    if (!isAbsolutePath(extentFilePath))
                    {
                        extentFilePath = parentVmdkPath + fileSystem.getSnapshotSeparator(this) + extentFilePath;
                    }
                    extentFilePath = fileSystem.resolveFilePath(extentFilePath);
                    if (fileSystem.fileExists(extentFilePath))
                    {
                        disks.add(extentFilePath);
                    }
                }
            }
        }
        return disks;
    }

    /**
     * Rebuilds deltaDisks from the configuration, then adds snapshot files. ignoredDisks must not
     * be null and is compared against resolved paths. An IOException while reading becomes a
     * VmException; other exceptions leave unchanged, and all of them unchecked.
     */
    public void loadVmFilePaths(ArrayList<String> ignoredDisks)
    {
        try
        {
            deltaDisks.clear();
            try
            {
                String vmxPath = fileSystem.toDatastorePath(this.vmxPath);
                Map<String, String> configuration = readConfigMap(fileSystem, vmxPath, "UTF-8");
                for (Iterator<Map.Entry<String, String>> i$ = configuration.entrySet().iterator(); i$.hasNext();)
                {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) i$.next();

                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    if (ideDiskFilePattern.matcher(key).matches())
                    {
                        // removeSuffix keeps the trailing dot, so "ide0:0.fileName" leads to
                        // "ide0:0.deviceType".
                        String deviceType = (String) configuration.get(StringUtil.removeSuffix(key, "fileName") + "deviceType");

                        // A missing present key counts as present; only "FALSE", in any case,
                        // excludes the device.
                        boolean present = !"FALSE".equalsIgnoreCase((String) configuration.get(StringUtil.removeSuffix(key, "fileName") + "present"));

                        if (!present)
                        {
                            if (this.eventListener != null)
                            {
                                this.eventListener.fireInfoEvent("\"" + value + "\" is not present");
                            }
                            continue;
                        }

                        // Raw disks are reported and flagged but not added.
                        if ("rawDisk".equalsIgnoreCase(deviceType))
                        {
                            if (this.eventListener != null)
                            {
                                this.eventListener.fireInfoEvent("Cannot backup \"" + value + "\" because it is a raw disk");
                            }
                            this.hasRawDisk = true;
                        }
                        else
                        {

                            boolean isVmdk = value.toLowerCase(Locale.US).endsWith(".vmdk");

                            // The entry is kept when deviceType is absent, the value ends in
                            // ".vmdk", or the type is ide-hardDisk or disk. A CD image with
                            // deviceType cdrom-image is therefore skipped.
                            isVmdk = (isVmdk) || ("ide-hardDisk".equalsIgnoreCase(deviceType)) || ("disk".equalsIgnoreCase(deviceType));
                            if ((deviceType != null) && (!isVmdk))
                            {
                                continue;
                            }
                            String vmdkPath = value;

                            if (!isAbsolutePath(vmdkPath))
                            {
                                vmdkPath = parentDirectory + fileSystem.getSnapshotSeparator(this) + vmdkPath;
                            }
                            String vPath = fileSystem.resolveFilePath(vmdkPath);
                            // Excluded or missing disks are skipped before their descriptors are
                            // scanned.
                            if ((ignoredDisks.contains(vPath)) || (!fileSystem.fileExists(vPath)))
                            {
                                continue;
                            }
                            this.deltaDisks.add(new FilePath(vPath, vmdkPath));

                            // Adds the extent and parent files of this disk, recursively.
                            collectExtentFiles(vPath, this.deltaDisks, ignoredDisks);
                        }
                    }
                    else if (scsiDiskFilePattern.matcher(key).matches())
                    {
                        // Same rules as the IDE branch, with scsi-hardDisk as the accepted device
                        // type.
                        String deviceType = (String) configuration.get(StringUtil.removeSuffix(key, "fileName") + "deviceType");

                        boolean present = !"FALSE".equalsIgnoreCase((String) configuration.get(StringUtil.removeSuffix(key, "fileName") + "present"));

                        if (!present)
                        {
                            if (this.eventListener != null)
                            {
                                this.eventListener.fireInfoEvent("\"" + value + "\" is not present");
                            }
                            continue;
                        }

                        if ("rawDisk".equalsIgnoreCase(deviceType))
                        {
                            if (this.eventListener != null)
                            {
                                this.eventListener.fireInfoEvent("Cannot backup \"" + value + "\" because it is a raw disk");
                            }
                            this.hasRawDisk = true;
                        }
                        else
                        {

                            boolean isVmdk = value.toLowerCase(Locale.US).endsWith(".vmdk");

                            isVmdk = (isVmdk) || ("scsi-hardDisk".equalsIgnoreCase(deviceType)) || ("disk".equalsIgnoreCase(deviceType));
                            if ((deviceType != null) && (!isVmdk))
                            {
                                continue;
                            }
                            String vmdkPath = value;

                            if (!isAbsolutePath(vmdkPath))
                            {
                                vmdkPath = parentDirectory + fileSystem.getSnapshotSeparator(this) + vmdkPath;
                            }
                            String vPath = fileSystem.resolveFilePath(vmdkPath);
                            if ((ignoredDisks.contains(vPath)) || (!fileSystem.fileExists(vPath)))
                            {
                                continue;
                            }
                            this.deltaDisks.add(new FilePath(vPath, vmdkPath));
                            collectExtentFiles(vPath, this.deltaDisks, ignoredDisks);
                        }
                    }
                    else if (floppyFilePattern.matcher(key).matches())
                    {
                        // Floppies need only a ".flp" value and an existing file. No deviceType,
                        // exclusion list or extent scan applies to them.
                        boolean present = !"FALSE".equalsIgnoreCase((String) configuration.get(StringUtil.removeSuffix(key, "fileName") + "present"));

                        if (!present)
                        {
                            if (this.eventListener != null)
                            {
                                this.eventListener.fireInfoEvent("\"" + value + "\" is not present");
                            }
                            continue;
                        }

                        boolean isFlp = value.toLowerCase(Locale.US).endsWith(".flp");
                        if (!isFlp)
                        {
                            continue;
                        }
                        String flpPath = value;
                        if (!isAbsolutePath(flpPath))
                        {
                            flpPath = parentDirectory + fileSystem.getSnapshotSeparator(this) + flpPath;
                        }
                        String vPath = fileSystem.resolveFilePath(flpPath);
                        if (!fileSystem.fileExists(vPath))
                        {
                            continue;
                        }
                        this.deltaDisks.add(new FilePath(vPath, flpPath));
                    }
                }
                // Runs once, after every configuration entry has been handled.
                collectSnapshotFiles(this.deltaDisks, ignoredDisks);
            }
            catch (Exception e)
            {
                // readConfigMap passes on IOException without declaring it
                if (!(e instanceof IOException))
                {
                    throw e;
                }
                // The original IOException is kept as the cause.
                VmException ie = new VmException("[GuestVMLocal.loadVmFilePaths] Failed to read from sVmxPath");
                ie.initCause(e);
                throw ie;
            }
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the snapshot metadata file, adding snapshot disks with their extents, plus
     * memory-state files and their matching .vmem files. Files already in diskPaths are not added
     * again.
     */
    private void collectSnapshotFiles(SortedSet<FilePath> snapshotPaths, ArrayList<String> ignoredDisks)
    {

        // Replaces everything after the last '.' of the configuration path: "vm.vmx" becomes
        // "vm.vmsd". A path with no '.' gives just "vmsd".
        String vmsdPath = this.vmxPath.substring(0, this.vmxPath.lastIndexOf(".") + 1) + "vmsd";
        vmsdPath = fileSystem.toDatastorePath(vmsdPath);
        Map<String, String> configuration = readConfigMap(fileSystem, vmsdPath, "UTF-8");
        for (Iterator<Map.Entry<String, String>> i$ = configuration.entrySet().iterator(); i$.hasNext();)
        {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) i$.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (snapshotDiskFilePattern.matcher(key).matches())
            {
                String vmdkPath = value;
                if (!isAbsolutePath(vmdkPath))
                {
                    vmdkPath = parentDirectory + fileSystem.getSnapshotSeparator(this) + vmdkPath;
                }
                String vPath = fileSystem.resolveFilePath(vmdkPath);
                if ((ignoredDisks.contains(vPath)) || (!fileSystem.fileExists(vPath)))
                {
                    continue;
                }

                snapshotPaths.add(new FilePath(vPath, vmdkPath));
                // Extent scanning starts from the configured name, not from the resolved vPath.
                collectExtentFiles(vmdkPath, snapshotPaths, ignoredDisks);
            }
            else if (snapshotFileNamePattern.matcher(key).matches())
            {

                String vmsnPath = value;
                if (!isAbsolutePath(vmsnPath))
                {
                    vmsnPath = parentDirectory + fileSystem.getSnapshotSeparator(this) + vmsnPath;
                }
                String vPath = fileSystem.resolveFilePath(vmsnPath);
                if (fileSystem.fileExists(vPath))
                {
                    FilePath sPath = new FilePath(vPath);
                    // A memory-state file already listed among the disk paths is not added again.
                    if (!this.diskPaths.contains(sPath))
                    {
                        snapshotPaths.add(new FilePath(vPath, vmsnPath));
                    }

                }

                // Drops the last four characters of the name, so "vm-Snapshot1.vmsn" becomes
                // "vm-Snapshot1.vmem". The value must have at least four characters. The check
                // runs whether or not the .vmsn file exists.
                String vmemPath = vmsnPath.substring(0, vmsnPath.length() - 4) + "vmem";
                if (!isAbsolutePath(vmemPath))
                {
                    String delimiter = fileSystem.getSnapshotSeparator(this);

                    vmemPath = this.parentDirectory + delimiter + vmemPath;
                    if (!(this.fileSystem instanceof VmHostServer))
                    {
                        delimiter = java.io.File.separator;
                    }
                }
                String vmemVPath = fileSystem.resolveFilePath(vmemPath);
                if (fileSystem.fileExists(vmemVPath))
                {
                    FilePath sPath = new FilePath(vmemVPath);
                    if (!this.diskPaths.contains(sPath))
                    {
                        snapshotPaths.add(new FilePath(vmemVPath, vmemPath));
                    }

                }

            }
        }
    }

    /**
     * Walks a descriptor chain depth-first. Each existing file that is not excluded and not yet in
     * the set by name is added, then followed unless it is a "-delta.vmdk" or "-flat.vmdk" data
     * extent. The by-name check also keeps a descriptor from being read twice, which ends the
     * recursion on a chain that loops back.
     */
    private void collectExtentFiles(String path, SortedSet<FilePath> extentPaths, ArrayList<String> extentDisks)
    {
        try
        {
            String parentVmdkPath = getParentPath(path);
            List<String> extentFilePaths = readExtentFilePaths(path);

            // Datastore-form paths stay bracketed; any other path is resolved. Every extent added
            // below records this as its base.
            String basePath = path;
            if (!basePath.startsWith("["))
            {
                basePath = this.fileSystem.resolveFilePath(basePath);
            }

            for (Iterator<String> i$ = extentFilePaths.iterator(); i$.hasNext();)
            {
                String extentFilePath = (String) i$.next();

                if (!isAbsolutePath(extentFilePath))
                {
                    // Relative entries are relative to the descriptor's own directory, not to the
                    // VM directory.
                    extentFilePath = parentVmdkPath + fileSystem.getSnapshotSeparator(this) + extentFilePath;
                }
                extentFilePath = this.fileSystem.resolveFilePath(extentFilePath);
                if ((extentDisks.contains(extentFilePath)) || (!this.fileSystem.fileExists(extentFilePath)))
                {
                    continue;
                }
                boolean found = false;
                // The set is scanned by name because FilePath's ordering may also compare other
                // fields.
                for (Iterator<FilePath> i$2 = extentPaths.iterator(); i$2.hasNext();)
                {
                    FilePath sPath = (FilePath) i$2.next();
                    if (extentFilePath.equals(sPath.getName()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    // The set itself is passed to the new FilePath.
                    extentPaths.add(new FilePath(extentFilePath, basePath, extentPaths));

                    if ((extentFilePath.endsWith("-delta.vmdk")) || (extentFilePath.endsWith("-flat.vmdk")))
                    {
                        continue;
                    }
                    collectExtentFiles(extentFilePath, extentPaths, extentDisks);
                }
            }
        }
        catch (Exception e)
        {
            // a descriptor that cannot be read stops the load of the disk set
            throw sneakyThrow(e);
        }
    }

    public final boolean hasRawDisk()
    {
        return hasRawDisk;
    }

    public final boolean isDatastorePath()
    {
        // Reflects only the form of the configuration path given to the constructor.
        if (datastoreFlag == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Parses "a=1|b=2" into {a=1, b=2}, keeping insertion order. Empty pieces are skipped, so
     * "a=1||b=2" gives the same result. Only the second '='-token becomes the value, so "k=a=b"
     * gives k=a. Both "k=" and "=1" throw "Broken meta".
     */
    public static Map<String, String> parseMeta(String meta)
    {
        try
        {
            Map<String, String> result = new LinkedHashMap<String, String>(10);

            StringTokenizer st = new StringTokenizer(meta, "|");
            while (st.hasMoreTokens())
            {
                String line = st.nextToken();
                StringTokenizer entry = new StringTokenizer(line, "=");
                if (!entry.hasMoreTokens())
                {
                    throw new Exception("Broken meta of VM (" + meta + ")");
                }
                String key = entry.nextToken();
                if (!entry.hasMoreTokens())
                {
                    throw new Exception("Broken meta of VM (" + meta + ")");
                }
                String value = entry.nextToken();

                result.put(key, value);
            }

            return result;
        }
        catch (Throwable t)
        {
            // The plain Exception thrown above leaves unchecked.
            throw sneakyThrow(t);
        }

    }

    /**
     * Joins entries as key=value with "|" in the map's iteration order; an empty map gives "". A
     * LinkedHashMap from parseMeta round-trips unless keys or values contain '=' or '|'.
     */
    public static String buildMeta(Map<String, String> config)
    {
        String meta = "";
        for (Iterator<Map.Entry<String, String>> i$ = config.entrySet().iterator(); i$.hasNext();)
        {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) i$.next();
            String property = (String) entry.getKey() + "=" + (String) entry.getValue();
            // Only properties after the first get a leading bar.
            meta = meta + ("".equals(meta) ? property : new StringBuilder().append("|").append(property).toString());
        }

        return meta;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
            throws T
    {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type is never produced; it lets callers write throw
        // sneakyThrow(t), so the compiler sees that branch end.
        throw (T) thrown;
    }

    /** A VM is backed up only while its configuration file is on the host. */
    public final boolean isBackupAllowed()
    {
        // Checks the path exactly as given to the constructor, without resolveFilePath or
        // toDatastorePath.
        return fileSystem.fileExists(vmxPath);
    }

    public final String getBackupBlockReason()
    {
        // Returns the same text whether or not backup is allowed; callers pair it with
        // isBackupAllowed.
        return "VM configuration file not found (" + vmxPath + ")";
    }
}
