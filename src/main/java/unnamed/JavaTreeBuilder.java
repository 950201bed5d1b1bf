package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class JavaTreeBuilder extends TreeBuilderBase {

    public StringBuffer output;

    public JavaTreeBuilder( final ProxyConnection context ) {
        super(context);
    }

    private final void appendTree( final String sRelPath ) {
        for( int i = 0; i < settings.hostList.length; i++ ) {
            final String sBase = settings.hostList[i];
            final String sPath = sBase + sRelPath;
            File dir;
            if( !( dir = new File(sPath) ).exists() || !dir.isDirectory() ) continue;
            output.append('\u0000').append(sBase); // append base directory
            final String[] files = dir.list();
            final int nFiles = files.length;
            int nMark = 0;
            int nLast = nFiles - 1; // Directory nodes are first in the array
            final FileItem[] nodes = new FileItem[nFiles];
            // Create nodes for the entries of the directory
            for( int j = 0; j < nFiles; j++ ) {
                final String sName = files[j];
                final FileItem node = new FileItem(super.decodeUrl(sName),
                        new File(sPath + sName));
                if( node.directory )
                // Put directory nodes to the beginning
                nodes[nMark++] = node;
                else {
                    // Put regular nodes to the end
                    nodes[nLast--] = node;
                }
            }
            // Sort directory nodes only (to the beginning)
            Arrays.sort(nodes, 0, nMark);
            // Sort file nodes only (to the end)
            Arrays.sort(nodes, nMark, nFiles);
            // Render directory nodes
            for( int j = 0; j < nMark; j++ ) {
                final Entry node = nodes[j];
                output.append('\u0005').append(node.name).append('\u0003').append(
                        node.date);
            }
            // Render remaining nodes in sorted order
            for( int j = nMark; j < nFiles; j++ ) {
                final Entry node = nodes[j];
                output.append('\u0006').append((char) ('0' + super.getFileType(node.name))).append(
                        node.name)
                .append('\u0003').append((node.size > 0) ? node.size : 0)
                .append('\u0003').append(
                        (node.date != null) ? node.date : "");
            }
        }
        output.append('\u0004'); // end of the listing
    }

    public final String buildTree( final String sSourceUrl ) {
        // Large initial capacity to avoid re-allocations
        output = new StringBuffer(32000);
        // Record current tree builder activity
        context.logEvent(new StringBuffer(100).append("JavaTree: ").append(
                request.getSpec()));
        if( sSourceUrl == null || sSourceUrl.length() == 0 ) {
            // Default tree: First level: host directories
            appendDefaultTree();
            settings.url = null;
        } else {
            try {
                settings.url = sSourceUrl;
                final PageRequest sourceRequest;
                (sourceRequest = new PageRequest(sSourceUrl, settings.hostList,
                        settings.options)).resolve();
                appendTree(sourceRequest.getDirName() + sourceRequest.getPath());
            } catch( final Exception ex ) {
                // The default tree replaces a partial listing, as for no source URL
                output.setLength(0);
                appendDefaultTree();
                settings.url = null;
            }
        }
        return output.toString();
    }

    private final void appendDefaultTree() {
        for( int i = 0; i < settings.hostList.length; i++ ) {
            final String hostBase = settings.hostList[i];
            File dir;
            if( !( dir = new File(hostBase) ).isDirectory() ) continue;
            output.append('\u0000').append(hostBase); // foreach:hosts begin
            final String files[] = dir.list();
            final int nFiles = files.length;
            Arrays.sort(files);
            for( int j = 0; j < nFiles; j++ ) {
                // Insert host
                final File host;
                if( !( host = new File(hostBase + files[j]) ).isDirectory() ) continue;
                output.append('\u0001').append(files[j]); // foreach:paths item
                // Insert host protocols/ports
                final String protos[] = host.list();
                final int nProtos = protos.length;
                for( int k = 0; k < nProtos; k++ ) {
                    File paths;
                    if( !( paths = new File(hostBase + files[j] + '/'
                            + protos[k]) ).isDirectory() ) continue;
                    // An optional "protocol," prefix selects ftp or https
                    String entry = protos[k];
                    final int pos;
                    final int dport;
                    final int idx;
                    if( ( pos = entry.lastIndexOf(',') ) != -1 ) {
                        if( "ftp".equals(entry.substring(0, pos)) ) {
                            entry = entry.substring(pos + 1);
                            dport = 21;
                            idx = 1;
                        } else if( "https".equals(entry.substring(0, pos)) ) {
                            entry = entry.substring(pos + 1);
                            dport = 443;
                            idx = 3;
                        } else continue;
                    } else {
                        dport = 80;
                        idx = 0;
                    }
                    String domain;
                    String subdomain;
                    int port;
                    int sep;
                    if( holdsPorts(files[j], entry) ) {
                        // Remaining name is the port number
                        subdomain = "";
                        try {
                            port = Integer.parseInt(entry);
                        } catch( final Exception ex ) {
                            port = dport;
                        }
                        domain = "";
                    } else {
                        final String origDomain;
                        if( ( sep = entry.lastIndexOf('.') ) != -1 ) {
                            subdomain = entry.substring(0, sep + 1);
                            domain = entry.substring(sep + 1);
                        } else {
                            subdomain = "";
                            domain = entry;
                        }
                        origDomain = ".".concat(super.decodeUrl(domain));
                        if( ( sep = origDomain.indexOf(':') ) == -1 ) {
                            domain = origDomain;
                            port = dport;
                        } else try {
                            domain = origDomain.substring(0, sep);
                            port = Integer.parseInt(origDomain.substring(sep + 1));
                        } catch( final Exception ex ) {
                            domain = origDomain;
                            port = dport;
                        }
                    }
                    // Append non-standard port as :port
                    if( dport != port ) domain = domain.concat(":").concat(
                            Integer.toString(port));
                    output.append('\u0002').append((char) ( '0' + idx )).append(
                            subdomain).append('\u0003').append(domain).append(
                                    '\u0003').append(
                                            FileItem.dateFormat.format(new Date(
                                                    paths.lastModified())));
                }
            }
        }
        output.append('\u0004'); // Tree delimiter: end
    }
}
