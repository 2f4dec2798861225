/*
 * Stand-in for the STEAMiE module and the STEAMiE server that it starts, which can't be had here.
 * The pom builds it as target/libsteamie.so, the module that STEAMiEFactory loads, and as the
 * executable target/steamie, which runs the server alone.
 * JNASpawnSteamie listens on 127.0.0.1:12685 and serves each connection on a thread of its own: it
 * answers every frame (big-endian int type, big-endian int length, that many payload bytes) with a
 * frame of the same layout carrying the same payload back, until the peer closes.
 */
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int readFully(int fd, void *buf, size_t len) {

	char *p = buf;
	while(len > 0) {
		ssize_t n = recv(fd, p, len, 0);
		if(n <= 0) return -1;
		p += n;
		len -= n;
	}
	return 0;

}

static int writeFully(int fd, const void *buf, size_t len) {

	const char *p = buf;
	while(len > 0) {
		ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
		if(n <= 0) return -1;
		p += n;
		len -= n;
	}
	return 0;

}

static int echoFrame(int fd) {

	uint32_t header[2];
	char chunk[8192];

	if(readFully(fd, header, sizeof header) != 0) return -1;
	int32_t remaining = (int32_t)ntohl(header[1]);
	if(remaining < 0 || writeFully(fd, header, sizeof header) != 0) return -1;

	while(remaining > 0) {
		size_t n = remaining < (int32_t)sizeof chunk ? (size_t)remaining : sizeof chunk;
		if(readFully(fd, chunk, n) != 0 || writeFully(fd, chunk, n) != 0) return -1;
		remaining -= (int32_t)n;
	}
	return 0;

}

static void *serveConnection(void *arg) {

	int fd = (int)(intptr_t)arg;
	while(echoFrame(fd) == 0);
	close(fd);
	return NULL;

}

void JNASpawnSteamie(void) {

	int yes = 1;
	struct sockaddr_in addr;
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(12685);
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);

	int server = socket(AF_INET, SOCK_STREAM, 0);
	if(server < 0 || setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &yes, sizeof yes) != 0
			|| bind(server, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(server, 16) != 0) {
		perror("STEAMiE stand-in: cannot listen on 127.0.0.1:12685");
		if(server >= 0) close(server);
		return;
	}
	printf("STEAMiE stand-in listening on 127.0.0.1:12685\n");
	fflush(stdout);

	for(;;) {
		pthread_t thread;
		int fd = accept(server, NULL, NULL);
		if(fd < 0) continue;
		if(pthread_create(&thread, NULL, serveConnection, (void *)(intptr_t)fd) != 0) { close(fd); continue; }
		pthread_detach(thread);
	}

}

int main(void) {

	JNASpawnSteamie();
	return 1;

}
