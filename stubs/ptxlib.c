/*
 * Stand-in for the printer maker's native library PTXLIB, which drives a USB label printer.
 * The printer is a device and is not rebuilt here: this library only does the receiving side.
 * Every byte that JavaTest sends is written out as it came, to the file named by the
 * environment variable PTXLIB_OUT, or to standard output when that is not set.
 * Only the members that JavaTest calls are here. They return 1 when done, 0 when not.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *port = NULL;

int openport(const char *portname)
{
	const char *path = getenv("PTXLIB_OUT");

	(void)portname;
	if (port != NULL)
		return 0;
	port = (path != NULL && path[0] != '\0') ? fopen(path, "wb") : stdout;
	return port != NULL;
}

int sendBinaryData(const unsigned char *bytes, int length)
{
	if (port == NULL || length < 0)
		return 0;
	if (fwrite(bytes, 1, (size_t)length, port) != (size_t)length)
		return 0;
	return fflush(port) == 0;
}

int sendcommand(const char *command)
{
	return sendBinaryData((const unsigned char *)command, (int)strlen(command));
}

int closeport(void)
{
	int done;

	if (port == NULL)
		return 0;
	done = (port == stdout) ? fflush(port) == 0 : fclose(port) == 0;
	port = NULL;
	return done;
}
