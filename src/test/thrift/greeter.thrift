namespace java com.ralvalor.platform.thrift.client.example

service Greeter {
	string greet(1:string name)
}
