// Stand-in for a vCenter server: the vSphere API simulator (Debian's golang-github-vmware-govmomi-dev)
// on loopback HTTPS, with the newer ServiceContent managers that a 6.0 client cannot read hidden,
// and an in-memory ExtensionManager added.
package main

import (
	"crypto/tls"
	"flag"
	"log"
	"net"
	"net/url"
	"os"
	"os/signal"
	"sync"
	"syscall"
	"time"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/simulator/esx"
	"github.com/vmware/govmomi/simulator/vpx"
	"github.com/vmware/govmomi/vim25/methods"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/soap"
	"github.com/vmware/govmomi/vim25/types"
)

// ExtensionManager keeps registered extensions in memory.
type ExtensionManager struct {
	mo.ExtensionManager
	mu sync.Mutex
}

func (m *ExtensionManager) find(key string) int {
	for i := range m.ExtensionList {
		if m.ExtensionList[i].Key == key {
			return i
		}
	}
	return -1
}

func (m *ExtensionManager) FindExtension(req *types.FindExtension) soap.HasFault {
	m.mu.Lock()
	defer m.mu.Unlock()
	body := &methods.FindExtensionBody{Res: &types.FindExtensionResponse{}}
	if i := m.find(req.ExtensionKey); i >= 0 {
		ext := m.ExtensionList[i]
		body.Res.Returnval = &ext
	}
	return body
}

func (m *ExtensionManager) RegisterExtension(req *types.RegisterExtension) soap.HasFault {
	m.mu.Lock()
	defer m.mu.Unlock()
	body := &methods.RegisterExtensionBody{}
	if m.find(req.Extension.Key) >= 0 {
		body.Fault_ = simulator.Fault("extension already registered", &types.InvalidArgument{InvalidProperty: "extension.key"})
		return body
	}
	m.ExtensionList = append(m.ExtensionList, req.Extension)
	body.Res = &types.RegisterExtensionResponse{}
	return body
}

func (m *ExtensionManager) UpdateExtension(req *types.UpdateExtension) soap.HasFault {
	m.mu.Lock()
	defer m.mu.Unlock()
	body := &methods.UpdateExtensionBody{}
	i := m.find(req.Extension.Key)
	if i < 0 {
		body.Fault_ = simulator.Fault("extension not found", &types.NotFound{})
		return body
	}
	m.ExtensionList[i] = req.Extension
	body.Res = &types.UpdateExtensionResponse{}
	return body
}

func (m *ExtensionManager) UnregisterExtension(req *types.UnregisterExtension) soap.HasFault {
	m.mu.Lock()
	defer m.mu.Unlock()
	body := &methods.UnregisterExtensionBody{}
	i := m.find(req.ExtensionKey)
	if i < 0 {
		body.Fault_ = simulator.Fault("extension not found", &types.NotFound{})
		return body
	}
	m.ExtensionList = append(m.ExtensionList[:i], m.ExtensionList[i+1:]...)
	body.Res = &types.UnregisterExtensionResponse{}
	return body
}

func main() {
	listen := flag.String("listen", envOr("VCSIM_LISTEN", "127.0.0.1:8989"), "loopback host:port to listen on")
	user := flag.String("user", envOr("VCSIM_USER", "administrator"), "login user")
	pass := flag.String("password", envOr("VCSIM_PASSWORD", "secret"), "login password")
	certFile := flag.String("cert", os.Getenv("VCSIM_CERT"), "PEM certificate file")
	keyFile := flag.String("key", os.Getenv("VCSIM_KEY"), "PEM key file")
	build := flag.String("build", os.Getenv("VCSIM_BUILD"), "build number reported in AboutInfo (empty: simulator default)")
	flag.Parse()

	host, _, err := net.SplitHostPort(*listen)
	if err != nil {
		log.Fatal(err)
	}
	if ip := net.ParseIP(host); host != "localhost" && (ip == nil || !ip.IsLoopback()) {
		log.Fatalf("listen address %s is not loopback", *listen)
	}

	// Hide what a 6.0 client cannot read.
	sc := &vpx.ServiceContent
	sc.VStorageObjectManager = nil
	sc.HostSpecManager = nil
	sc.CryptoManager = nil
	sc.HealthUpdateManager = nil
	sc.FailoverClusterConfigurator = nil
	sc.FailoverClusterManager = nil
	if *build != "" {
		sc.About.Build = *build
	}

	// Hosts are ESXi 6.0 (VM hardware up to vmx-11), as a 6.0 client knows them.
	product := &esx.HostConfigInfo.Product
	product.Version, product.Build, product.ApiVersion = "6.0.0", "3620759", "6.0"
	product.FullName = "VMware ESXi 6.0.0 build-3620759"
	esx.HardwareVersion = "vmx-11"
	// A new VM gets only the base controllers; a spec that names the other usual devices again (a copy of
	// another VM's devices) adds them, as on a real host, instead of failing on their taken unit numbers.
	var base []types.BaseVirtualDevice
	for _, d := range esx.VirtualDevice {
		if d.GetVirtualDevice().ControllerKey == 0 {
			base = append(base, d)
		}
	}
	esx.VirtualDevice = base

	model := simulator.VPX()
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	simulator.Map.Put(&ExtensionManager{ExtensionManager: mo.ExtensionManager{Self: *sc.ExtensionManager}})
	installDatastoreSupport()

	cert, err := tls.LoadX509KeyPair(*certFile, *keyFile)
	if err != nil {
		log.Fatal(err)
	}
	model.Service.TLS = &tls.Config{Certificates: []tls.Certificate{cert}}
	model.Service.Listen = &url.URL{Host: *listen, User: url.UserPassword(*user, *pass)}
	s := model.Service.NewServer()
	s.Config.Handler = typeFirst(keepCloneSource(s.Config.Handler))
	log.Printf("vCenter stand-in listening on https://%s/sdk", *listen)

	sig := make(chan os.Signal, 1)
	signal.Notify(sig, syscall.SIGINT, syscall.SIGTERM)
	<-sig
	// Close waits for open requests (a client's long WaitForUpdates among them): give it a moment,
	// then exit anyway; a second signal ends the process at once.
	signal.Stop(sig)
	done := make(chan struct{})
	go func() {
		s.CloseClientConnections()
		s.Close()
		close(done)
	}()
	select {
	case <-done:
	case <-time.After(2 * time.Second):
		log.Printf("vCenter stand-in: open requests left behind")
	}
	model.Remove()
}

func envOr(name, def string) string {
	if v := os.Getenv(name); v != "" {
		return v
	}
	return def
}
