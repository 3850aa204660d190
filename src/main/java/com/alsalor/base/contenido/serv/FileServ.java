/*
 * Streams stored content files over REST under file, with HTTP byte ranges for media, and serves
 * resized thumbnails. get looks up the Contenido row and the file by id, resizes images, and hands
 * the file to buildStream. buildStream returns either the whole file as a download or a 206
 * partial response when a Range header is present. Missing files fall back to the shared
 * "nodisponible" PNG, and two extra endpoints start thumbnail regeneration and cleanup in
 * ContenidoFileCont.
 */
package com.alsalor.base.contenido.serv;

import com.alsalor.base.contenido.cont.ContenidoCont;
import com.alsalor.base.contenido.cont.ContenidoFileCont;
import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.core.extras.ResponseParser;
import com.alsalor.core.util.FileUtils;
import com.sun.jersey.api.client.ClientResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.enterprise.context.RequestScoped;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Servicio que entrega los archivos
 *
 */
@RequestScoped
@LocalBean
@Path("file")
public class FileServ {

    /**
     * The most bytes sent for an open-ended range such as "bytes=100-" is 2,097,152, so media
     * arrives in pieces over successive requests.
     */
    private final static int chunk_size = 2 * 1024 * 1024; // 2MB chunks

    //<editor-fold defaultstate="collapsed" desc="COLABORADORES">
    @EJB
    ContenidoCont contenidoCont;

    @EJB
    ContenidoFileCont contenidoFileCont;
    //</editor-fold>

    /**
     * Entrega el stream del recurso
     *
     * @param id: id del contenido
     * @param height: alto en pixel
     * @param width: ancho en pixel
     * @return
     * @throws IllegalArgumentException
     * @throws Exception
     */
    @GET
    public Response get(
            @HeaderParam("Range") String range,
            @Context HttpServletRequest req,
            @QueryParam("id") Long id,
            @QueryParam("h") Integer height,
            @QueryParam("w") Integer width) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {

        Contenido contenido = contenidoCont.find(id);

        // Content is served only when FileUtils knows a file for this id; otherwise the
        // placeholder PNG is sent with status 200.
        if (FileUtils.exist(id)) {

            File file = FileUtils.find(id);
            Response.ResponseBuilder response = null;
            // Image content is resized to the requested w and h before streaming, and other types
            // are streamed as stored. Both branches need a Contenido row and an existing file;
            // otherwise the client gets 204 No Content.
            if (contenido != null && contenido.getContentType().startsWith("image") && file.exists()) {
                // buildStream measures and ranges over the resized file, not the original, so
                // Content-Length matches the resized image.
                file = FileUtils.resizeFile(FileUtils.find(id), width, height);
                response = buildStream(file, range, contenido);
            } else if (contenido != null && file.exists()) {
                response = buildStream(file, range, contenido);
            } else {
                Logger.getLogger(FileServ.class.getName()).log(Level.SEVERE, "Response.noContent()");
                response = Response.noContent();
            }
            return response.build();

        }

        File file = FileUtils.getThumbnailFile("nodisponible");
        InputStream is = new FileInputStream(file);
        return Response.ok(is).header("Content-Type", "image/png").build();

    }

    /**
     * Entrega el stream del thumbnail
     *
     * @param id: id del contenido
     * @param height: alto en pixel
     * @param width: ancho en pixel
     * @return
     * @throws IllegalArgumentException
     * @throws Exception
     */
    @GET
    @Path("/thumbnail")
    public Response get(
            @QueryParam("id") Long id,
            @QueryParam("h") Integer height,
            @QueryParam("w") Integer width) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {

        // Unlike the content endpoint, a thumbnail is served even with no Contenido row: the null
        // content type is passed on and FileUtils picks the file.
        if (FileUtils.exist(id)) {

            Contenido contenido = contenidoCont.find(id);

            File file = FileUtils.findThumbnailOrDefault(id, contenido == null ? null : contenido.getContentType());
            file = FileUtils.resizeFile(file, width, height);
            if (!file.exists()) {
                Logger.getLogger(FileServ.class.getName()).log(Level.SEVERE, "Response.noContent()");
                return Response.noContent().build();
            }
            InputStream is = new FileInputStream(file);
            if (is == null) {
                Logger.getLogger(FileServ.class.getName()).log(Level.SEVERE, "Response.noContent()");
                return Response.noContent().build();
            }
            return Response.ok(is).header("Content-Type", "image/png").build();

        }
        File file = FileUtils.getThumbnailFile("nodisponible");
        InputStream is = new FileInputStream(file);
        return Response.ok(is).header("Content-Type", "image/png").build();

    }

    /**
     * Permite regenerar los thumbnails
     *
     * @return
     */
    @POST
    @Path("/thumbnail")
    public Response regenerate() {
        // The regeneration runs inside this request, and the reply is a fixed message.
        contenidoFileCont.regenerateThumbNails();
        return ResponseParser.genOk("Se regeneraron los thumbnails");
    }

    /**
     * Elimina los ficheros que ya no tienen ningun
     * {@link com.alsalor.base.contenido.entities.ContenidoFile}
     *
     * @return
     */
    @DELETE
    @Path("/unused")
    public Response remove() {
        // The cleanup is delegated to ContenidoFileCont, and the reply is a fixed message whatever
        // was removed.
        contenidoFileCont.removeUnused();
        return ResponseParser.genOk("Se eliminaron los archivos que no tienen puntero");
    }

    /**
     * Transforma a stream el archivo
     *
     * @param asset
     * @param range
     * @param contenido
     * @return
     * @throws Exception
     */
    private Response.ResponseBuilder buildStream(final File asset, final String range, Contenido contenido) throws Exception {
        // range not requested: send the whole file
        if (range == null) {
            // Without a Range header the whole file is written when the response body is sent,
            // copied channel to channel with transferTo from offset 0 for the full size.
            StreamingOutput streamer = new StreamingOutput() {
                @Override
                public void write(final OutputStream output) throws IOException, WebApplicationException {

                    try (FileChannel inputChannel = new FileInputStream(asset).getChannel(); 
                            WritableByteChannel outputChannel = Channels.newChannel(output)) {
                        inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                    }
                }
            };
            // The download name joins the content's name and extension: "manual" and "pdf" give
            // manual.pdf. Content-Length is the size of the file on disk.
            return Response.ok(streamer).status(200)               
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + contenido.getName() + "." + contenido.getExtension() + "\"")
                    .header(HttpHeaders.CONTENT_TYPE, contenido.getContentType())
                    .header(HttpHeaders.CONTENT_LENGTH, asset.length());
        }

        // The header is split at "=" and then at "-". "bytes=0-499" gives ["0","499"],
        // "bytes=100-" gives ["100"] because split drops the trailing empty string, and
        // "bytes=-500" gives ["","500"].
        String[] ranges = range.split("=")[1].split("-");
        // "bytes=-N" asks for the last N bytes
        final long from = ranges[0].isEmpty() ? Math.max(0, asset.length() - Long.parseLong(ranges[1])) : Long.parseLong(ranges[0]);
        /**
         * Chunk media if the range upper bound is unspecified.
         */
        long to = chunk_size + from;
        // For a 10,000,000-byte file and "bytes=100-", to starts at 2,097,252. It is cut to the
        // last byte, 9,999,999, only when the chunk would run past the end.
        if (to >= asset.length()) {
            to = asset.length() - 1;
        }
        // An explicit end such as "bytes=0-499" replaces the chunked end, capped at the last byte.
        // A suffix range keeps the chunked end, which for "bytes=-500" on a non-empty file is the
        // last byte, since from is at most 500 bytes before the end.
        if (ranges != null && ranges.length == 2 && !ranges[0].isEmpty()) {
            to = Math.min(Long.parseLong(ranges[1]), asset.length() - 1);
        }

        // Content-Range uses inclusive bounds and the total length, e.g. "bytes
        // 100-2097252/10000000".
        final String responseRange = String.format("bytes %d-%d/%d", from, to, asset.length());
        // The file is opened and moved to from before the response is built. The open
        // RandomAccessFile is then handed to MediaStreamer together with the byte count.
        final RandomAccessFile raf = new RandomAccessFile(asset, "r");
        raf.seek(from);

        // The bounds are inclusive, so 100 to 2,097,252 gives 2,097,153 bytes, one more than the
        // chunk size.
        final int len = (int) (to - from + 1);
        final MediaStreamer streamer = new MediaStreamer(len, raf);
        Response.ResponseBuilder res = Response.status(ClientResponse.Status.PARTIAL_CONTENT).
                entity(streamer)
                .header("Accept-Ranges", "bytes")
                .header("Content-Range", responseRange)
                .header(HttpHeaders.CONTENT_TYPE, contenido.getContentType())
                .header(HttpHeaders.CONTENT_LENGTH, streamer.getLength())
                .header(HttpHeaders.LAST_MODIFIED, new Date(asset.lastModified()));

        return res;
    }

}
